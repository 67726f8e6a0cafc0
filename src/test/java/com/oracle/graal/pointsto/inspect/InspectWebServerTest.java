/*
 * Serves the directory that holds inspect.html through a WebServerFactory given 8085 as the data
 * port. It checks that the page comes back unchanged as HTML, with a first cookie of
 * data-server-port=8085. It also checks that a missing page returns 404 and still carries that
 * cookie.
 */
package com.oracle.graal.pointsto.inspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.nanohttpd.protocols.http.NanoHTTPD;

class InspectWebServerTest {

    private static HttpURLConnection get(NanoHTTPD server, String path) throws Exception {
        // Uses the port the running server reports, not the number passed to startServer.
        return (HttpURLConnection) URI.create("http://127.0.0.1:" + server.getListeningPort() + path).toURL().openConnection();
    }

    @Test
    void servesThePageWithTheDataPortCookie() throws Exception {
        // The page's parent directory becomes the served root, so the path /inspect.html maps to
        // this file.
        Path page = Path.of(InspectWebServerTest.class.getResource("/inspect/inspect.html").toURI());
        NanoHTTPD server = ServerProvider.startServer(new WebServerFactory(8085, page.getParent().toString()), "127.0.0.1", 8080, 100);
        try {
            HttpURLConnection connection = get(server, "/inspect.html");
            assertEquals(200, connection.getResponseCode());
            assertTrue(connection.getContentType().startsWith("text/html"));
            assertEquals("data-server-port=8085", connection.getHeaderField("Set-Cookie").split(";")[0]);
            assertEquals(Files.readString(page), new String(connection.getInputStream().readAllBytes()));

            HttpURLConnection missing = get(server, "/missing.html");
            assertEquals(404, missing.getResponseCode());
            assertTrue(missing.getHeaderField("Set-Cookie").startsWith("data-server-port=8085"));
        } finally {
            // Runs even when an assertion fails, so the server never outlives the test.
            ServerProvider.stopServer(server);
        }
    }

}
