// Stand-in for the statistics server, which can't be had here. It counts the start reports that the
// app sends (GET /stat?app=...&lang=...) per app and language, prints each, and answers every report
// with the house ad that it was started with, as JSON.
// Run: java stubs/StatServer.java <port> "<ad text>" "<ad link>"

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class StatServer {

    public static void main(String[] args) throws Exception {
        final Map<String, Integer> reports = new HashMap<>();
        final byte[] answer = ("{\"text\":" + quote(args[1]) + ",\"link\":" + quote(args[2]) + "}").getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/stat", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : (raw == null ? "" : raw).split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
            String key = query.get("app") + " " + query.get("lang");
            int count;
            synchronized (reports) {
                count = reports.merge(key, 1, Integer::sum);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
            System.out.println("report " + count + " from " + key);
        });
        server.start();
        System.out.println("listening on " + args[0]);
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
