// Stand-in for the schedule service (https://radar.example), which can't be reached here: serves
// /api/mobile/data from a feed file and /assets/.. from a folder, on this machine only.
// Run: java -cp target/classes schedule.ScheduleService PORT FEED.json [ASSETS-FOLDER]
package schedule;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;

public final class ScheduleService {
    private ScheduleService() {}

    /** Starts on the loopback address; port 0 takes a free one (getAddress().getPort() tells it). */
    public static HttpServer start(int port, Path feed, Path assets) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path file = null;
            String type = "application/json";
            if (path.equals("/api/mobile/data")) file = feed;
            else if (path.startsWith("/assets/") && assets != null) {
                file = assets.resolve(path.substring("/assets/".length())).normalize();
                if (!file.startsWith(assets.normalize())) file = null;
                type = URLConnection.guessContentTypeFromName(path);
            }
            if (file == null || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]), args.length > 2 ? Path.of(args[2]) : null);
        System.out.println("Schedule service on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
