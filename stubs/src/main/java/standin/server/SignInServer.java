package standin.server;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the Feishu sign-in: the authorize page of accounts.feishu.cn
 * (/open-apis/authen/v1/authorize?...&state=) and the sign-in gateway (auth-gateway.example
 * /feishu/auth/enable and /feishu/auth/getUserInfo?state=, auth.example /feishu/auth/refreshToken).
 * A state is signed in as the held user only once its authorize URL was requested; until then
 * getUserInfo answers code 1. Tokens are issued at sign-in and replaced on refresh.
 */
public final class SignInServer {
    public static final List<StandInServers.Received> RECEIVED = new CopyOnWriteArrayList<>();
    /** The requests of RECEIVED that came over plain http rather than https. */
    public static final List<StandInServers.Received> PLAIN = new CopyOnWriteArrayList<>();
    /** How many of the next getUserInfo polls are answered only after 1.5 s (a slow gateway); tests set it. */
    public static final AtomicInteger SLOW_POLLS = new AtomicInteger();
    /** Whether sign-in is enforced (enable's data); tests switch it. */
    public static volatile boolean enforced = Boolean.getBoolean("standin.signin.enforced");
    /** Lifetimes in seconds of the tokens issued from now on; tests shorten them. */
    public static volatile int expiresIn = 7200;
    public static volatile int refreshTokenExpiresIn = 2592000;
    /** The user a sign-in is for: name, enName, mobile, email. */
    public static volatile String[] user = {"张三", "zhangsan", "13800000000", "zhangsan@example.com"};
    private static final Map<String, ObjectNode> SIGNED_IN = new ConcurrentHashMap<>();
    private static final Map<String, String> REFRESH_TO_STATE = new ConcurrentHashMap<>();

    static void handle(HttpExchange ex) throws IOException {
        StandInServers.Received r = StandInServers.receive(ex, RECEIVED);
        if (!(ex instanceof HttpsExchange)) PLAIN.add(r);
        ObjectNode answer = StandInServers.JSON.createObjectNode();
        switch (r.path()) {
            case "/open-apis/authen/v1/authorize" -> {
                String state = r.params().get("state");
                SIGNED_IN.put(state, issue(state, StandInServers.JSON.createObjectNode()
                        .put("name", user[0]).put("enName", user[1]).put("mobile", user[2]).put("email", user[3])
                        .put("avatarUrl", "https://accounts.feishu.cn/avatar/" + user[1] + ".png")
                        .put("avatarThumb", "https://accounts.feishu.cn/avatar/" + user[1] + "_thumb.png")));
                StandInServers.send(ex, 200, "text/html", "<html><body>" + user[0] + " 已登录，可以关闭此页面。</body></html>");
                return;
            }
            case "/feishu/auth/enable" -> answer.put("code", 0).put("data", enforced);
            case "/feishu/auth/getUserInfo" -> {
                if (SLOW_POLLS.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                ObjectNode data = SIGNED_IN.get(String.valueOf(r.params().get("state")));
                answer.put("code", data == null ? 1 : 0).put("msg", data == null ? "not signed in" : "success").set("data", data);
            }
            case "/feishu/auth/refreshToken" -> {
                String state = REFRESH_TO_STATE.remove(StandInServers.JSON.readTree(r.body()).path("refreshToken").asText());
                answer.put("code", state == null ? 2 : 0).put("msg", state == null ? "invalid refresh token" : "success");
                if (state != null) answer.set("data", issue(state, SIGNED_IN.get(state)).deepCopy()
                        .retain("accessToken", "refreshToken", "expiresIn", "refreshTokenExpiresIn"));
            }
            default -> {
                StandInServers.send(ex, 404, "text/plain", "no such path");
                return;
            }
        }
        StandInServers.sendJson(ex, answer);
    }

    /** Gives the state's user a new token pair. */
    private static ObjectNode issue(String state, ObjectNode userInfo) {
        String refresh = "r-" + UUID.randomUUID();
        REFRESH_TO_STATE.put(refresh, state);
        return userInfo.put("accessToken", "u-" + UUID.randomUUID()).put("refreshToken", refresh)
                .put("expiresIn", expiresIn).put("refreshTokenExpiresIn", refreshTokenExpiresIn);
    }

}
