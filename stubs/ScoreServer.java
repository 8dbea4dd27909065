/*
 * Stand-in for the game's score server, which can't be had here. It keeps the entries in memory
 * for as long as it runs. Start it with: java stubs/ScoreServer.java PORT
 *
 * POST a body of one line, score;country;name, to store an entry; GET answers the ten best
 * entries, highest score first, one line each in the same form.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ScoreServer {

    static final List<String[]> entries = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ScoreServer::handle);
        server.start();
        System.out.println("score server listening on port " + args[0]);
    }

    static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        StringBuilder answer = new StringBuilder();
        switch (exchange.getRequestMethod()) {
            case "POST":
                String line = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
                String[] entry = line.split(";", 3);
                if (entry.length == 3 && entry[0].matches("-?\\d{1,9}")) {
                    synchronized (entries) {
                        entries.add(entry);
                    }
                } else {
                    status = 400;
                }
                break;
            case "GET":
                synchronized (entries) {
                    entries.sort((a, b) -> Integer.compare(Integer.parseInt(b[0]), Integer.parseInt(a[0])));
                    for (int idx = 0; idx < entries.size() && idx < 10; ++idx) {
                        answer.append(String.join(";", entries.get(idx))).append('\n');
                    }
                }
                break;
            default:
                status = 405;
                break;
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
