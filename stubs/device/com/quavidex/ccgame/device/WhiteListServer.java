// Stands in for the whitelist server that validates devices, a licence-like check: an HTTP server
// on this machine, at the port of the app's white_list_url setting. It reads each request and
// refuses every device, as a stand-in for a licence server must.
package com.quavidex.ccgame.device;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class WhiteListServer {
    private final HttpServer server;
    public volatile JSONObject lastRequest;

    public WhiteListServer(String url) throws IOException {
        URL address = new URL(url);
        server = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
        server.createContext(address.getPath(), exchange -> {
            try {
                lastRequest = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                byte[] answer = "{\"content\": {\"validate\": false}}".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, answer.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
            } catch (Exception e) {
                exchange.sendResponseHeaders(400, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
