package be.allavik.connection;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class HttpUrlConnectionFactoryTest {

    @Test
    public void baseUrlSettingReplacesSchemeHostAndPort() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // answers with what it was asked
        server.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("User-Agent")).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("be.allavik.connection.baseUrl", "http://127.0.0.1:" + server.getAddress().getPort());
        try (InputStream in = new HttpUrlConnectionFactory(
                "https://aa027xpjkk9h5cs2x.api.met.no/weatherapi/sunrise/3.0/sun?lat=50.85&lon=4.35&offset=+02:00").getData()) {
            String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertEquals("GET /weatherapi/sunrise/3.0/sun?lat=50.85&lon=4.35&offset=+02:00 be.allavik.rainwidget", answer);
        } finally {
            System.clearProperty("be.allavik.connection.baseUrl");
            server.stop(0);
        }
    }
}
