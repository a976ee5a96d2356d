/*
 * Stand-in for the site's native login, which this machine lacks; not the site itself.
 * It serves POST /login only: the form's login and password are checked against accounts.txt,
 * read at each request, and the answer is {"home_id": ...} or {"redirect_url": ...}, or 401.
 * Start (from the project's root): java stubs/site/SiteServer.java [port] [accounts file]
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public final class SiteServer {
    private SiteServer() {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path accounts = Paths.get(args.length > 1 ? args[1] : "stubs/site/accounts.txt");
        start(port, accounts);
        System.out.println("site stand-in on http://localhost:" + port + "/login");
    }

    /** Listens on the loopback address until stopped. */
    public static HttpServer start(int port, Path accounts) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/login", exchange -> {
            try {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    send(exchange, 405, "{\"error\": \"POST only\"}");
                    return;
                }
                Map<String, String> form = readForm(exchange.getRequestBody());
                String answer = login(accounts, form.get("login"), form.get("password"));
                send(exchange, answer == null ? 401 : 200, answer == null ? "{\"error\": \"refused\"}" : answer);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    /** Each account line: login, password, then a home id or a page url; # starts a comment. */
    private static String login(Path accounts, String login, String password) throws IOException {
        for (String line : Files.readAllLines(accounts, StandardCharsets.UTF_8)) {
            String[] account = line.trim().split("\\s+");
            if (account.length == 3 && !account[0].startsWith("#")
                    && account[0].equals(login) && account[1].equals(password)) {
                String key = account[2].startsWith("http") ? "redirect_url" : "home_id";
                return "{\"" + key + "\": \"" + account[2].replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
            }
        }
        return null;
    }

    private static Map<String, String> readForm(InputStream body) throws IOException {
        Map<String, String> form = new HashMap<>();
        Scanner scanner = new Scanner(body, "UTF-8").useDelimiter("\\A");
        for (String pair : (scanner.hasNext() ? scanner.next() : "").split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
