/*
 * Tests read path, authorization and body after the client's call returns. The handler fills all
 * three before it sends the status, so a finished request has set each of them.
 */
package com.fenvelin.rpcpacking;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * An HTTP server on a free localhost port that answers every request with one status code and keeps
 * what the last request sent.
 */
class TestNexus implements AutoCloseable {

    private final HttpServer server;

    String path;

    String authorization;

    byte[] body;

    TestNexus(final int code) throws IOException {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            path = exchange.getRequestURI().getPath();
            authorization = exchange.getRequestHeaders().getFirst("Authorization");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the body, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            body = bytes.toByteArray();
            // A length of -1 sends no response body.
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        server.start();
    }

    String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/repo";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
