// Stand-in for the online IODD finder (url.iodd.finder): GET /api/iodd?vendorId=V&deviceId=D
// answers a zip with the IODD of that device from a folder (the newest IODD version by file name)
// and the images the IODD names, or 404. Plain JDK HttpServer on loopback.
package de.dordarix.stub.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Usage: {@code IoddFinderServer [port [folder]]}, default port 8091 and folder stubs/data.
 */
public final class IoddFinderServer {

    private static final Pattern QUERY = Pattern.compile("vendorId=(\\d+)&deviceId=(\\d+)");
    private static final Pattern IDENTITY = Pattern.compile("<DeviceIdentity\\b[^>]*\\bvendorId=\"(\\d+)\"[^>]*\\bdeviceId=\"(\\d+)\"");

    private IoddFinderServer() {
    }

    public static void main(final String[] args) throws IOException {
        final HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8091, Paths.get(args.length > 1 ? args[1] : "stubs/data"));
        System.out.printf("IODD finder on http://127.0.0.1:%d/api/iodd?vendorId=%%d&deviceId=%%d%n", server.getAddress().getPort());
    }

    /**
     * Starts the server (port 0: any free port).
     */
    public static HttpServer start(final int port, final Path folder) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/iodd", exchange -> answer(exchange, folder));
        server.start();
        return server;
    }

    private static void answer(final HttpExchange exchange, final Path folder) throws IOException {
        final Matcher query = QUERY.matcher(String.valueOf(exchange.getRequestURI().getQuery()));
        final Optional<Path> iodd = query.find() ? find(folder, query.group(1), query.group(2)) : Optional.empty();
        if (!iodd.isPresent()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }

        final String xml = new String(Files.readAllBytes(iodd.get()), StandardCharsets.UTF_8);
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.list(folder)) {
            for (final Path file : files.filter(it -> it.equals(iodd.get()) || it.toString().endsWith(".png") &&
                    xml.contains(it.getFileName().toString())).collect(Collectors.toList())) {
                zip.putNextEntry(new ZipEntry(file.getFileName().toString()));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }

        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        exchange.sendResponseHeaders(200, bytes.size());
        try (OutputStream out = exchange.getResponseBody()) {
            bytes.writeTo(out);
        }
    }

    private static Optional<Path> find(final Path folder, final String vendorId, final String deviceId) throws IOException {
        final List<Path> iodds;
        try (Stream<Path> files = Files.list(folder)) {
            iodds = files.filter(it -> it.getFileName().toString().matches(".*IODD(\\d+.)+xml")).
                    sorted(Comparator.comparing((Path it) -> it.getFileName().toString()).reversed()).collect(Collectors.toList());
        }
        for (final Path iodd : iodds) {
            final Matcher identity = IDENTITY.matcher(new String(Files.readAllBytes(iodd), StandardCharsets.UTF_8));
            if (identity.find() && identity.group(1).equals(vendorId) && identity.group(2).equals(deviceId))
                return Optional.of(iodd);
        }
        return Optional.empty();
    }
}
