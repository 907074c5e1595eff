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
 * method, path, query, headers and body as JSON.
 */
public final class EchoServer {
    public static final List<StandInServers.Received> RECEIVED = new CopyOnWriteArrayList<>();

    static void handle(HttpExchange ex) throws IOException {
        StandInServers.Received r = StandInServers.receive(ex, RECEIVED);
        String query = ex.getRequestURI().getRawQuery();
        StandInServers.sendJson(ex, Map.of("method", r.method(), "path", r.path(), "query", query == null ? "" : query,
                "headers", new TreeMap<>(r.headers()), "body", r.body()));
    }
}
