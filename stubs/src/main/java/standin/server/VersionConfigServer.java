package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the plug-in's version and config service (gateway.example): POST
 * /xp-logger/api/version?user=&ver=&idea= answers "no update", or {Version, Content, Tips,
 * DownloadUrl} when it holds a version newer than ver; POST /xp-logger/api/config/v2 answers the
 * review prompts, the common prompts and the agents it holds; GET /xp-logger/download/NAME serves the
 * package PACKAGES holds under NAME (404 when none). Tests change what it holds.
 */
public final class VersionConfigServer {
    public static final List<StandInServers.Received> RECEIVED = new CopyOnWriteArrayList<>();
    /** The requests of RECEIVED that came over plain http rather than https. */
    public static final List<StandInServers.Received> PLAIN = new CopyOnWriteArrayList<>();
    /** How long the body of a version or config answer takes after its headers (a slow service); how many it holds now. */
    public static volatile long delayMillis;
    public static final AtomicInteger WAITING = new AtomicInteger();
    /** Plug-in packages (zip bytes) by the file name they are downloaded as. */
    public static final Map<String, byte[]> PACKAGES = new ConcurrentHashMap<>();
    /** The newest version it knows of (null: none), its notes, whether to show them, its package URL. */
    public static volatile String version;
    public static volatile String content = "";
    public static volatile boolean tips = true;
    public static volatile String downloadUrl = "";
    public static volatile String serious = "你是代码评审助手，只找出代码中确定的严重缺陷（逻辑错误、性能问题、安全漏洞），"
            + "每条按`[m-n] 问题描述。修复建议：建议`输出，m-n为代码行号区间；没有时回答`没有明显严重缺陷`。";
    public static volatile String all = "你是代码评审助手，找出代码中的缺陷并给出修复建议，每条按`[m-n] 问题描述。修复建议：建议`输出，"
            + "m-n为代码行号区间。返回格式如下，没有严重缺陷时保留标题、内容留空：\n严重缺陷:\n...\n\n一般潜在缺陷:\n...";
    /** Common prompts: name, prompt, withCode. */
    public static final List<Map<String, Object>> COMMONS = new CopyOnWriteArrayList<>(List.of(
            Map.of("name", "解释代码", "prompt", "解释下面代码的作用", "withCode", true),
            Map.of("name", "优化建议", "prompt", "给出下面代码的优化建议", "withCode", true)));
    /** Agents (model names) and which is the default: the gateway's model and the two with own clients. */
    public static final Map<String, Boolean> AGENTS = new LinkedHashMap<>(Map.of(
            "gpt-4o", true, "\u8c46\u5305128K", false, "\u901a\u4e49\u5343\u95ee", false));

    static void handle(HttpExchange ex) throws IOException {
        StandInServers.Received r = StandInServers.receive(ex, RECEIVED);
        if (!(ex instanceof HttpsExchange)) PLAIN.add(r);
        byte[] zip = r.path().startsWith("/xp-logger/download/") ? PACKAGES.get(r.path().substring("/xp-logger/download/".length())) : null;
        if (zip != null) {
            ex.getResponseHeaders().set("Content-Type", "application/zip");
            ex.sendResponseHeaders(200, zip.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(zip);
            }
        } else if (r.path().equals("/xp-logger/api/version")) {
            if (version == null || compare(version, r.params().getOrDefault("ver", "")) <= 0) {
                answer(ex, "text/plain", "no update");
            } else {
                answer(ex, "application/json", StandInServers.JSON.writeValueAsString(Map.of("Version", version, "Content", content, "Tips", tips, "DownloadUrl", downloadUrl)));
            }
        } else if (r.path().equals("/xp-logger/api/config/v2")) {
            answer(ex, "application/json", StandInServers.JSON.writeValueAsString(Map.of(
                    "prompts", Map.of("Serious", serious, "All", all, "Commons", StandInServers.JSON.writeValueAsString(COMMONS)),
                    "agents", AGENTS.entrySet().stream().map(a -> Map.of("name", a.getKey(), "default", a.getValue())).toList())));
        } else {
            StandInServers.send(ex, 404, "text/plain", "no such path");
        }
    }

    /** Sends the status line and headers at once and the body after delayMillis, counted in WAITING meanwhile. */
    private static void answer(HttpExchange ex, String type, String body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(200, 0);
        WAITING.incrementAndGet();
        try {
            Thread.sleep(delayMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            WAITING.decrementAndGet();
        }
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Compares dotted versions number by number ("1.10" > "1.9"). */
    static int compare(String a, String b) {
        String[] x = a.split("\\D+");
        String[] y = b.split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long u = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long v = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (u != v) return Long.compare(u, v);
        }
        return 0;
    }
}
