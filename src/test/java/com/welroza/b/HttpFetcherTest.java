/*
 * Starts a loopback HTTP server on a free port with three paths. It checks that HttpFetcher.fetch
 * keeps the raw body for each of them and decodes text only for a text content type, using the
 * declared charset. For a binary body or no content type, text stays null. An unknown path returns
 * null and writes its status into the error builder.
 */
package com.welroza.b;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpFetcherTest {
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port, which is read back into base once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // In ISO-8859-1, ü and ß are encoded differently than in UTF-8, so decoding with the wrong
        // charset would fail the string check.
        serve("/latin1", "text/plain; charset=ISO-8859-1", "Grüße".getBytes(StandardCharsets.ISO_8859_1));
        serve("/binary", "application/octet-stream", new byte[]{1, 2, (byte) 0xFF});
        // A null type means no Content-Type header is sent at all.
        serve("/untyped", null, new byte[]{3, 4});
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    private void serve(String path, String type, byte[] body) {
        server.createContext(path, exchange -> {
            if (type != null) {
                exchange.getResponseHeaders().set("Content-Type", type);
            }
            // The response length is fixed to the body size, so the client reads exactly these
            // bytes.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    @After
    public void tearDown() {
        // This stops the server with no delay, so each test gets its own fresh server and port.
        server.stop(0);
    }

    @Test
    public void theBodyIsKeptAndATextBodyIsDecodedWithItsDeclaredCharset() {
        StringBuilder error = new StringBuilder();
        HttpFetcher.FetchResult text = HttpFetcher.fetch(base + "/latin1", error);
        assertEquals("Grüße", text.text);
        assertArrayEquals("Grüße".getBytes(StandardCharsets.ISO_8859_1), text.rawBody);
        HttpFetcher.FetchResult binary = HttpFetcher.fetch(base + "/binary", error);
        assertArrayEquals(new byte[]{1, 2, (byte) 0xFF}, binary.rawBody);
        assertNull(binary.text);
        HttpFetcher.FetchResult untyped = HttpFetcher.fetch(base + "/untyped", error);
        assertArrayEquals(new byte[]{3, 4}, untyped.rawBody);
        assertNull(untyped.text);
        // The error builder must stay empty across all three successful fetches.
        assertEquals("", error.toString());
    }

    @Test
    public void aMissingPageGivesNullAndItsStatus() {
        StringBuilder error = new StringBuilder();
        // /missing has no context, so the server answers 404.
        assertNull(HttpFetcher.fetch(base + "/missing", error));
        assertEquals("HTTP: 404", error.toString());
    }
}
