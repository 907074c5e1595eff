/*
 * Answers token, work-item filter and user query requests from in-memory lists, writing every
 * reply as snake_case JSON. handle logs each request, then chooses by path: both token paths mint
 * a random token valid for two hours in TOKENS, unless tokenError is set, which fails only the
 * gateway path. Other paths are served only when X-PLUGIN-TOKEN names an unexpired token;
 * otherwise an error body with code 10022 comes back, still with status 200. filter matches the
 * request's first text value and first array against name and project, bounds updatedAt, and pages
 * by page_num and page_size (default 50).
 */
package standin.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.StreamSupport;

/**
 * Stand-in for Feishu Project: the token service of the API gateway (api-gateway.example POST
 * /logger/api/project/token?user=) and project.feishu.cn's open API (POST open_api/authen/plugin_token,
 * open_api/{project}/work_item/filter, open_api/user/query), snake_case JSON. It answers from the
 * work items and users it holds; filter and user query need an X-PLUGIN-TOKEN it issued.
 */
public final class FeishuProjectServer {
    public static final List<StandInServers.Received> RECEIVED = new CopyOnWriteArrayList<>();
    private static final ObjectMapper SNAKE = new ObjectMapper().setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE);
    private static final long DAY = 86_400_000L;
    private static final long NOW = System.currentTimeMillis();
    private static final String FIRST = "6439030e85f12881e8f671fd";
    private static final String SECOND = "636e66a3b21f0e3e73fe7942";

    public record WorkItem(String id, String name, String projectKey, String workItemTypeKey, String pattern,
                           String createdBy, long createdAt, long updatedAt) {
    }

    public record User(String userKey, String username, String email, String nameCn, String nameEn, String outId) {
    }

    /** The work items it holds; tests add or clear. */
    public static final List<WorkItem> WORK_ITEMS = new CopyOnWriteArrayList<>(List.of(
            new WorkItem("1001", "二手车估价页面改版", FIRST, "story", "Node", "7001", NOW - 40 * DAY, NOW - 3 * DAY),
            new WorkItem("1002", "二手车订单列表支持按客户名称筛选", FIRST, "story", "Node", "7002", NOW - 20 * DAY, NOW - DAY),
            new WorkItem("1003", "会员积分规则调整", FIRST, "story", "Node", "7001", NOW - 400 * DAY, NOW - 300 * DAY),
            new WorkItem("2001", "二手车详情页图片加载失败", SECOND, "issue", "State", "7002", NOW - 5 * DAY, NOW - 2 * DAY),
            new WorkItem("2002", "登录后偶发跳回首页", SECOND, "issue", "State", "7001", NOW - 10 * DAY, NOW - 4 * DAY)));
    public static final List<User> USERS = new CopyOnWriteArrayList<>(List.of(
            new User("7001", "zhangsan", "zhangsan@example.com", "张三", "San Zhang", "ou_7001"),
            new User("7002", "lisi", "lisi@example.com", "李四", "Si Li", "ou_7002")));
    /** When set, the token service answers this error instead of a token; tests set it. */
    public static volatile String tokenError;
    /** Issued plugin tokens and when they expire (ms). */
    private static final Map<String, Long> TOKENS = new ConcurrentHashMap<>();

    static void handle(HttpExchange ex) throws IOException {
        StandInServers.Received r = StandInServers.receive(ex, RECEIVED);
        String path = r.path();
        Long validUntil = TOKENS.get(String.valueOf(r.headers().getFirst("X-PLUGIN-TOKEN")));
        Object answer;
        if (tokenError != null && path.equals("/logger/api/project/token")) {
            answer = Map.of("error", Map.of("code", 10001, "msg", tokenError));
        } else if (path.equals("/logger/api/project/token") || path.equals("/open_api/authen/plugin_token")) {
            String token = "p-" + UUID.randomUUID();
            TOKENS.put(token, System.currentTimeMillis() + 7200_000L);
            answer = Map.of("data", Map.of("token", token, "expire_time", 7200), "error", Map.of("code", 0, "msg", "success"));
        } else if (validUntil != null && validUntil > System.currentTimeMillis()) {
            answer = path.endsWith("/work_item/filter") ? page(filter(SNAKE.readTree(r.body()))) : users(SNAKE.readTree(r.body()));
        } else {
            answer = Map.of("data", List.of(), "err_code", 10022, "err_msg", "plugin token invalid", "error", Map.of("code", 10022, "msg", "plugin token invalid"));
        }
        StandInServers.send(ex, 200, "application/json", SNAKE.writeValueAsString(answer));
    }

    /** Items whose name holds the request's text, in its projects, updated within its updated_at. */
    private static List<WorkItem> filter(JsonNode q) {
        String text = "";
        List<String> projects = List.of();
        for (JsonNode v : q) {
            if (v.isTextual() && text.isEmpty()) text = v.asText();
            if (v.isArray() && projects.isEmpty()) projects = StreamSupport.stream(v.spliterator(), false).map(JsonNode::asText).toList();
        }
        long start = q.path("updated_at").path("start").asLong(0);
        long end = q.path("updated_at").path("end").asLong(Long.MAX_VALUE);
        List<WorkItem> out = new ArrayList<>();
        for (WorkItem w : WORK_ITEMS) {
            if (w.name().contains(text) && (projects.isEmpty() || projects.contains(w.projectKey())) && w.updatedAt() >= start && w.updatedAt() <= end) {
                out.add(w);
            }
        }
        int size = q.path("page_size").asInt(50);
        int from = Math.min(out.size(), (Math.max(q.path("page_num").asInt(1), 1) - 1) * size);
        return out.subList(from, Math.min(out.size(), from + size));
    }

    private static Object page(List<WorkItem> items) {
        return Map.of("data", items, "err_code", 0, "err_msg", "", "error", Map.of("code", 0, "msg", "success"));
    }

    /** Users named by user_keys, emails or out_ids. */
    private static Object users(JsonNode q) {
        String wanted = q.toString();
        List<Map<String, Object>> data = new ArrayList<>();
        for (User u : USERS) {
            if (wanted.contains("\"" + u.userKey() + "\"") || wanted.contains("\"" + u.email() + "\"") || wanted.contains("\"" + u.outId() + "\"")) {
                data.add(Map.of("user_key", u.userKey(), "username", u.username(), "email", u.email(), "name_cn", u.nameCn(),
                        "name_en", u.nameEn(), "out_id", u.outId(), "status", "activated",
                        "name", Map.of("zh_cn", u.nameCn(), "en_us", u.nameEn(), "default", u.nameCn())));
            }
        }
        return Map.of("data", data, "err_code", 0, "err_msg", "");
    }
}
