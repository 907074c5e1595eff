/*
 * Binds three loopback servers once per JVM: ports 80 and 443 route each request by its Host
 * header, with the port stripped, through HOSTS and fall back to EchoServer, while 8080 always
 * echoes. Each handler begins with receive, which reads the whole body, merges query, urlencoded
 * or multipart form fields into params (a later key overwrites an earlier one) and appends the
 * request to that handler's log. dispatch closes every exchange and turns a RuntimeException into
 * a 500. send passes length -1 for an empty body, so no body is sent.
 */
package standin.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts the stand-ins for the remote services the plug-in calls: one HTTP server on 127.0.0.1:80
 * and one HTTPS server on 127.0.0.1:443 that pick the service by the Host header, and the X-API
 * echo service on 127.0.0.1:8080. The plug-in's URLs stay as written; the JVM reaches these
 * servers with {@code -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/standin-trust.jks}.
 * The HTTPS key is read from {@code standin-server.p12} beside the trust store.
 */
public final class StandInServers {
    static final ObjectMapper JSON = new ObjectMapper();
    private static final Map<String, HttpHandler> HOSTS = Map.of(
            "ai-gateway.example", AiGateway::handle,
            "auth-gateway.example", SignInServer::handle,
            "auth.example", SignInServer::handle,
            "accounts.feishu.cn", SignInServer::handle,
            "api-gateway.example", FeishuProjectServer::handle,
            "project.feishu.cn", FeishuProjectServer::handle,
            "gateway.example", VersionConfigServer::handle,
            "report-gateway.example", ErrorReportServer::handle);
    private static boolean started;

    /**
     * One request as a service received it: query and form fields are merged into params; headers
     * are the server's Headers, so their names are looked up in any case.
     */
    public record Received(String method, String host, String path, Map<String, String> params,
                           Headers headers, String body) {
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("stand-in servers listening on 127.0.0.1:80, :443 and :8080");
    }

    /** Starts the servers once; later calls return at once. Returns when they are listening. */
    public static synchronized void start() throws IOException {
        if (started) return;
        SSLContext ssl = sslContext();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        echo.createContext("/", EchoServer::handle);
        for (HttpServer s : List.of(http, https, echo)) {
            if (s != echo) s.createContext("/", StandInServers::dispatch);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in server");
                t.setDaemon(true);
                return t;
            }));
            s.start();
        }
        started = true;
    }

    private static SSLContext sslContext() throws IOException {
        String trust = System.getProperty("javax.net.ssl.trustStore");
        Path store = trust == null ? Path.of("stubs", "standin-server.p12") : Path.of(trust).resolveSibling("standin-server.p12");
        try (InputStream in = Files.newInputStream(store)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, "changeit".toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "changeit".toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static void dispatch(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        try {
            // Hosts without a service of their own are X-API targets and get the echo.
            HOSTS.getOrDefault(host, EchoServer::handle).handle(ex);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    /** Reads the whole request and records it in the given list. */
    static Received receive(HttpExchange ex, List<Received> log) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = new LinkedHashMap<>();
        parseQuery(ex.getRequestURI().getRawQuery(), params);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parseQuery(body, params);
        } else if (type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
            Pattern part = Pattern.compile("name=\"([^\"]*)\"[^\\n]*\\r?\\n(?:[^\\r\\n]+\\r?\\n)*\\r?\\n(.*?)\\r?\\n\\z", Pattern.DOTALL);
            for (String p : body.split(Pattern.quote(boundary))) {
                Matcher m = part.matcher(p);
                if (m.find()) params.put(m.group(1), m.group(2));
            }
        }
        Received r = new Received(ex.getRequestMethod(), ex.getRequestHeaders().getFirst("Host"),
                ex.getRequestURI().getPath(), params, ex.getRequestHeaders(), body);
        log.add(r);
        return r;
    }

    private static void parseQuery(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            into.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static void sendJson(HttpExchange ex, Object value) throws IOException {
        send(ex, 200, "application/json", JSON.writeValueAsString(value));
    }
}
