// Stand-in for the program's update server: answers the latest version of the program as plain
// text on every GET (url.update). Plain JDK HttpServer on loopback.
package de.dordarix.stub.web;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Usage: {@code UpdateServer [port [version]]}, default port 8090 and version 9.9.9.
 */
public final class UpdateServer {

    private UpdateServer() {
    }

    public static void main(final String[] args) throws IOException {
        final HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090, args.length > 1 ? args[1] : "9.9.9");
        System.out.printf("Update server on http://127.0.0.1:%d/latest-version.txt%n", server.getAddress().getPort());
    }

    /**
     * Starts the server (port 0: any free port).
     */
    public static HttpServer start(final int port, final String version) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            final byte[] body = version.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
