// Stand-in for the app's sticker server (MainActivity.stickersUrl, ".../stickers/res/"), which is
// not reachable here: serves on 127.0.0.1 "res/?app=<id>" as the catalogue in data/app-<id>.json
// and "res/<identifier>/<file>" as data/res/<identifier>/<file>, and 404 for what it lacks.
package stickerserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

public class StickerServer {
    private static final String PREFIX = "/app-admin/stickers/res/";
    private final Path data = Paths.get("stubs/server/data");
    private final HttpServer server;
    public final AtomicInteger catalogueRequests = new AtomicInteger();

    public StickerServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(PREFIX, this::serve);
        server.start();
    }

    /** The address to give MainActivity.stickersUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PREFIX;
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
        String query = exchange.getRequestURI().getQuery();
        Path file;
        String type;
        if (path.isEmpty() && query != null && query.startsWith("app=")) {
            catalogueRequests.incrementAndGet();
            file = data.resolve("app-" + query.substring(4) + ".json");
            type = "application/json; charset=utf-8";
        } else {
            file = data.resolve("res").resolve(path);
            type = path.endsWith(".png") ? "image/png" : "image/webp";
        }
        byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        exchange.getResponseHeaders().set("Content-Type", body == null ? "text/plain" : type);
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }
}
