package be.allavik.connection;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP GET of one URL. When the system property be.allavik.connection.baseUrl is set (e.g.
 * "http://127.0.0.1:8080"), its scheme, host and port replace those of the URL; path and query
 * stay.
 */
public class HttpUrlConnectionFactory implements ConnectionFactory {
    private static final String BASE_URL_PROPERTY = "be.allavik.connection.baseUrl";
    private static final String USER_AGENT = "be.allavik.rainwidget";
    private static final int TIMEOUT_MILLIS = 15000;

    private final String url;
    private final String authorization;

    public HttpUrlConnectionFactory(String url) {
        this(url, null);
    }

    /** With an Authorization header, e.g. "Bearer <token>" (WeatherKit). */
    public HttpUrlConnectionFactory(String url, String authorization) {
        this.url = url;
        this.authorization = authorization;
    }

    /** The body of the answer; an error status throws IOException. */
    @Override
    public InputStream getData() throws IOException {
        URL target = new URL(url);
        String baseUrl = System.getProperty(BASE_URL_PROPERTY);
        if (baseUrl != null && baseUrl.length() > 0) {
            URL base = new URL(baseUrl);
            target = new URL(base.getProtocol(), base.getHost(), base.getPort(), target.getFile());
        }
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        connection.setRequestProperty("User-Agent", USER_AGENT);
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        return connection.getInputStream();
    }
}
