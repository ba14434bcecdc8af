package com.welroza.b;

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
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/latin1", exchange -> {
            byte[] body = "Grüße".getBytes(StandardCharsets.ISO_8859_1);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void aTextBodyIsDecodedWithItsDeclaredCharset() {
        StringBuilder error = new StringBuilder();
        assertEquals("Grüße", HttpFetcher.fetch(base + "/latin1", error).text);
        assertEquals("", error.toString());
    }

    @Test
    public void aMissingPageGivesNullAndItsStatus() {
        StringBuilder error = new StringBuilder();
        assertNull(HttpFetcher.fetch(base + "/missing", error));
        assertEquals("HTTP: 404", error.toString());
    }
}
