package be.allavik.connection;

import java.io.IOException;
import java.io.InputStream;

/** A source of one document, e.g. the body of a web request. */
public interface ConnectionFactory {
    InputStream getData() throws IOException;
}
