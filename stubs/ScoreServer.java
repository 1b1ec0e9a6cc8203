// A plain stand-in for the game's online score server, which can't be had here: it takes the
// score messages the game sends, keeps them in memory and lists them. Not the real server.
// Start: java stubs/ScoreServer.java [port]   (port 8080 unless given, as the JAD's Score-Server)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScoreServer {

    static final String TAKEN = "INF/Wynik zostal wprowadzony.";

    // MAXX/R/<name>_<slot>/<game>_<mode>/<score>
    static final Pattern MESSAGE = Pattern.compile("/MAXX/R/(.+)_(\\d+)/[^/]+_(Ceil|Time|Infinity)/(\\d+)");

    static final List<String> scores = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", ScoreServer::handle);
        server.start();
        System.out.println("score server on http://localhost:" + port + "/");
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/")) {
            reply(exchange, 200, String.join("\n", scores) + "\n");
            return;
        }
        Matcher m = MESSAGE.matcher(path);
        if (!m.matches()) {
            reply(exchange, 400, "ERR/Bad message\n");
            return;
        }
        scores.add(m.group(1) + " slot " + m.group(2) + " " + m.group(3) + " " + m.group(4));
        reply(exchange, 200, TAKEN);
    }

    static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
