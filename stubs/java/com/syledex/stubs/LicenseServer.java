package com.syledex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the maker's licence server, which can't be had. It listens on 127.0.0.1 at a free
 * port and refuses every request: 200 with {"valid":false,"message":"License key KEY is not valid"}.
 * Point the system property syledex.licenseServer at {@link #url()} to have the engine ask it.
 */
public final class LicenseServer implements AutoCloseable {

    private final HttpServer server;

    public LicenseServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::refuse);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/license";
    }

    private void refuse(HttpExchange exchange) throws IOException {
        String key = "";
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("key=")) {
                key = URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8);
            }
        }
        String escaped = key.replace("\\", "\\\\").replace("\"", "\\\"");
        byte[] body = ("{\"valid\":false,\"message\":\"License key " + escaped + " is not valid\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
