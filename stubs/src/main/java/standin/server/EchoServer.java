package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the HTTP targets of the X-API tool (http://localhost:8080, gateway-test.example,
 * gateway-pre.example and any other host without a service here): answers every request with its
 * method, path, query, headers and body as JSON. A query parameter delayMs makes it wait that long
 * first; redirectTo makes it answer 302 to that location instead.
 */
public final class EchoServer {
    public static final List<StandInServers.Received> RECEIVED = new CopyOnWriteArrayList<>();

    static void handle(HttpExchange ex) throws IOException {
        StandInServers.Received r = StandInServers.receive(ex, RECEIVED);
        if (r.params().containsKey("delayMs")) {
            try {
                Thread.sleep(Long.parseLong(r.params().get("delayMs")));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (r.params().containsKey("redirectTo")) {
            ex.getResponseHeaders().set("Location", r.params().get("redirectTo"));
            StandInServers.send(ex, 302, "text/plain", "");
            return;
        }
        String query = ex.getRequestURI().getRawQuery();
        StandInServers.sendJson(ex, Map.of("method", r.method(), "path", r.path(), "query", query == null ? "" : query,
                "headers", new TreeMap<>(r.headers()), "body", r.body()));
    }
}
