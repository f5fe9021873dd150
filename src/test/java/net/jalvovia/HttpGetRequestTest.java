/*
 * Runs an HTTPS server on the loopback address at a free port and checks the GET request against
 * it. The handler echoes the request URI, the X-Key header and a non-ASCII character, and answers
 * 404 for paths starting with /missing. The checks cover building the query from a map, replacing
 * a header, decoding the body as UTF-8, and throwing IOException on an error status.
 */
package net.jalvovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;

public class HttpGetRequestTest {

    /** The back-end stand-in's certificate (stubs/backend/server.p12), which the tests' JVM trusts. */
    private static SSLContext loopbackTls() throws Exception {
        // Only key managers are given to init, so the context serves the stored certificate and
        // falls back to the default trust managers.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/backend/server.p12")) {
            ks.load(in, "backend".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "backend".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    @Test
    public void getsTheBodyWithParamsAndHeadersAndThrowsOnAnErrorStatus() throws Exception {
        SSLContext tls = loopbackTls();
        // Port 0 lets the system pick a free port, read back later through getAddress, and backlog
        // 0 uses the system default.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String uri = exchange.getRequestURI().toString();
            int status = uri.startsWith("/missing") ? 404 : 200;
            byte[] body = (uri + " " + exchange.getRequestHeaders().getFirst("X-Key") + " é")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String base = "https://api-metrics.example:" + server.getAddress().getPort();
            // LinkedHashMap keeps insertion order, so the params are appended as a, then b.
            Map<String, String> params = new LinkedHashMap<>();
            params.put("a", "1");
            // A null value is sent with an empty value, b=, as the echoed URI shows.
            params.put("b", null);

            HttpResponse response = new HttpGetRequest(base + "/list?v=2", params).addHeader("X-Key", "k1").execute();
            assertEquals(200, response.status);
            // The params follow the existing v=2 with &, and é comes back intact, so the body is
            // decoded as UTF-8.
            assertEquals("/list?v=2&a=1&b= k1 é", response.body);

            // An empty map adds no query string, and a second addHeader with the same name
            // replaces the first, so the server sees k0.
            assertEquals("/plain k0 é", new HttpGetRequest(base + "/plain", new LinkedHashMap<>())
                    .addHeader("X-Key", "old").addHeader("X-Key", "k0").execute().body);

            try {
                // The 404 path must raise IOException instead of returning the response.
                new HttpGetRequest(base + "/missing", params).execute();
                fail("an error status must throw");
            } catch (IOException expected) {
            }
        } finally {
            server.stop(0);
        }
    }
}
