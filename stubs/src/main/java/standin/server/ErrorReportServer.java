package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the error report service (report-gateway.example POST /logger/api/logger/exp?user=
 * &type=&agent=&content=&stack=&ver=&idea=): keeps every report it receives in RECEIVED.
 */
public final class ErrorReportServer {
    public static final List<StandInServers.Received> RECEIVED = new CopyOnWriteArrayList<>();
    /** The reports of RECEIVED that came over plain http rather than https. */
    public static final List<StandInServers.Received> PLAIN = new CopyOnWriteArrayList<>();

    static void handle(HttpExchange ex) throws IOException {
        StandInServers.Received r = StandInServers.receive(ex, RECEIVED);
        if (!(ex instanceof HttpsExchange)) PLAIN.add(r);
        StandInServers.sendJson(ex, Map.of("code", 0, "msg", "received " + RECEIVED.size()));
    }
}
