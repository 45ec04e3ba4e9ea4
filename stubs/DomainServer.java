/*
 * Stand-in for the app's back end (the domain-list API and the CDN), JDK only:
 *   java stubs/DomainServer.java PORT SITE_URL...
 * GET /api/index/getAppDomainList answers a JSON array of the SITE_URLs, GET /cdn answers the first
 * SITE_URL as plain text, and any other path answers a small HTML page, so the sites are reachable.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.stream.Collectors;

public class DomainServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String[] sites = Arrays.copyOfRange(args, 1, args.length);
        String list = Arrays.stream(sites).map(site -> '"' + site.replace("\"", "\\\"") + '"')
                .collect(Collectors.joining(",", "[", "]"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/api/index/getAppDomainList")) {
                answer(exchange, "application/json", list);
            } else if (path.equals("/cdn")) {
                answer(exchange, "text/plain", sites.length > 0 ? sites[0] : "");
            } else {
                answer(exchange, "text/html", "<html><body><h1>Site</h1></body></html>");
            }
        });
        server.start();
        System.out.println("DomainServer on port " + port + ", sites " + list);
    }

    private static void answer(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
