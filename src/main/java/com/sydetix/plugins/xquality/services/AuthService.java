/*
 * Drives plugin sign-in. login() makes a random state token, opens the browser on an authorize
 * page that carries it, and starts pollUserInfo. That poll asks the user-info endpoint with the
 * same token every two seconds on a small pool until a user comes back, then stores it in
 * XpUserSession and tells the registered panels. isAuthEnabled caches a remote on/off flag in
 * static fields for five minutes. That flag decides whether a guest session is kept and whether
 * logging out turns the user into a guest or clears them. One shared instance from getInstance
 * owns the panel list and the executor.
 */
package com.sydetix.plugins.xquality.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.ui.SimpleToolWindowPanel;
import com.sydetix.plugins.xquality.log.NotificationLogger;
import com.sydetix.plugins.xquality.data.XpUserEntity;
import com.sydetix.plugins.xquality.code.XpUserSession;
import com.sydetix.plugins.xquality.ui.apitool.UserInfoPanel;
import com.sydetix.plugins.xquality.ui.apitool.ApiListPanel;
import com.sydetix.plugins.xquality.ui2.RichChatWindow;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import lombok.SneakyThrows;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class AuthService {
    /**
     * One core thread, at most two threads, and a queue of two. A second thread starts only once
     * the queue is full, so at most two polls run and two wait. A further submit then fails with
     * the executor's default RejectedExecutionException.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 2, (long)5, TimeUnit.SECONDS, new LinkedBlockingQueue(2));
    private static String userInfoUrl = "https://auth-gateway.example/feishu/auth/getUserInfo";
    private static String enableUrl = "http://auth-gateway.example/feishu/auth/enable";
    private static AuthService instance;
    private static final NotificationLogger log = new NotificationLogger(AuthService.class);
    private static final String devToolsUrlTemplate = "http://auth-gateway.example/dev-tools/xpdev?CLIENT_ID=${CLIENT_ID}&REDIRECT_URI=${REDIRECT_URI}&STATE=${STATE}";
    /**
     * The ${...} placeholders are filled by plain string replacement in openLoginPage. The state
     * value is what ties the browser authorization to the background poll.
     */
    private static final String feishuAuthorizeUrlTemplate = "https://accounts.feishu.cn/open-apis/authen/v1/authorize?client_id=${CLIENT_ID}&redirect_uri=${REDIRECT_URI}&state=${STATE}&scope=${SCOPE}";
    /**
     * 应用APP_ID
     */
    private static final String clientId= "YOUR_FEISHU_CLIENT_ID";
    /**
     * Scopes are separated by spaces, which openLoginPage turns into %20 after substitution.
     */
    private static final String scopes="offline_access contact:user.phone:readonly docs:doc docs:doc:readonly docs:document.comment:read docs:document.comment:write_only docs:document.content:read docs:document.media:download docs:document.media:upload docs:document.subscription docs:document.subscription:read docs:document:copy docs:document:export docs:document:import docs:permission.member docs:permission.member:auth docs:permission.member:create docs:permission.member:delete docs:permission.member:readonly docs:permission.member:retrieve docs:permission.member:transfer docs:permission.member:update docs:permission.setting docs:permission.setting:read docs:permission.setting:readonly docs:permission.setting:write_only docx:document docx:document:create docx:document:readonly drive:drive drive:drive.metadata:readonly drive:drive.search:readonly drive:drive:readonly drive:drive:version drive:drive:version:readonly drive:export:readonly drive:file drive:file.like:readonly drive:file.meta.sec_label.read_only drive:file:download drive:file:readonly drive:file:upload drive:file:view_record:readonly wiki:wiki wiki:wiki:readonly";
    /**
     * dev_tool在飞书开发者后台配置的回调地址
     */
    private static final String redirectUri = "http://auth-gateway.example/dev-tools/xpdev-check";

    /**
     * Panels come in through addPanel and are walked by both notify methods; nothing here removes
     * them.
     */
    private List<SimpleToolWindowPanel> panels = new ArrayList<>();
    /**
     * Together with enableCheckTime this forms a cache for isAuthEnabled. A null time means the
     * flag has never been fetched, and the flag stays false until a fetch succeeds.
     */
    private static boolean authEnabled = false;
    private static Long enableCheckTime = null;

    /**
     * Lazily creates the shared instance; synchronizing on the class keeps two first callers from
     * each building one.
     */
    public static synchronized AuthService getInstance() {
        if (instance == null) {
            instance = new AuthService();
        }
        return instance;
    }

    public final void addPanel(SimpleToolWindowPanel panel) {
        this.panels.add(panel);
    }

    /**
     * Returns true at once for a valid session. Otherwise it only starts the background poll for
     * this state and returns false without waiting, so the caller must still open the login page.
     */
    private synchronized boolean checkAuth(@NotNull String state) {
        // check session
        if (XpUserSession.isSessionValid()) {
            return true;
        }
        System.out.println("checkAuth-------------------------------");

        // http 传输
        pollUserInfo(state);
        return false;
    }

    /**
     * One HttpClient serves every attempt. The do-while checks count++ < 150, so the body runs 151
     * times. Each attempt takes up to a 1 s request timeout plus a 2 s sleep, so the poll gives up
     * silently after roughly five to eight minutes. On success it returns straight after
     * notifying, without sleeping. An interrupt skips that round's sleep and moves to the next
     * attempt.
     */
    private void pollUserInfo(String state) {
        HttpClient client = HttpClient.newHttpClient();
        executor.execute(() -> {
            System.out.println("auth result scan-------------------------------");
            int count = 0;
            do {
                try {
                    System.out.println("request feiShu boot-------------------------------");
                    XpUserEntity user = fetchUserInfo(client, state);
                    if (user != null) {
                        System.out.println("request feiShu boot success-------------------------------" + user.toString());
                        XpUserSession.setCurrentUser(user);
                        notifyAfterSignIn();
                        return;
                    }
                    Thread.sleep(2000); // 每两秒请求一次
                } catch (InterruptedException ignored) {
                }
            } while (count++ < 300 / 2);
        });
    }

    /**
     * The browse call is queued on the application UI thread. Failures are rethrown inside that
     * queued task, so login's catch never sees them. The space replacement runs over the whole URL
     * after substitution, which encodes the spaces inside the scope list.
     */
    private static void openLoginPage(String state) {
        Desktop desktop = Desktop.getDesktop();
        ApplicationManager.getApplication().invokeLater(() -> {
            try {
                String devToolsUrl = feishuAuthorizeUrlTemplate
                        .replace("${CLIENT_ID}", clientId)
                        .replace("${REDIRECT_URI}", redirectUri)
                        .replace("${STATE}", state)
                        .replace("${SCOPE}", scopes)
                        .replaceAll(" ", "%20");
                desktop.browse(new URI(devToolsUrl));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Each panel is handled by its concrete type, and other types are ignored. Every update is
     * queued with invokeLater, so it runs on the UI thread even when called from the poll thread.
     * The try only guards the queuing; exceptions thrown later inside the queued lambdas are not
     * caught here.
     */
    public void notifyAfterSignIn() {
        if (CollectionUtils.isEmpty(panels)) {
            return;
        }
        for (SimpleToolWindowPanel panel : panels) {
            try {
                if (panel instanceof RichChatWindow) {
                    ApplicationManager.getApplication().invokeLater(() -> {
                        ((RichChatWindow) panel).showChatView();
                    });
                } else if (panel instanceof UserInfoPanel) {
                    // 用用户信息更新页面
                    ApplicationManager.getApplication().invokeLater(() -> {
                        ((UserInfoPanel) panel).onSignIn();
                    });

                } else if (panel instanceof ApiListPanel) {
                    ApplicationManager.getApplication().invokeLater(() -> {
                        ((ApiListPanel) panel).onSignIn();
                    });

                }
            } catch (Exception e) {
                System.out.println("afterSignInWindowAction error:" + e.getMessage());
            }
        }
    }


    /**
     * Mirrors notifyAfterSignIn, queuing the logged-out view for each known panel type.
     */
    public void notifyAfterSignOut() {
        if (CollectionUtils.isEmpty(panels)) {
            return;
        }
        for (SimpleToolWindowPanel panel : panels) {
            try {
                if (panel instanceof RichChatWindow) {
                    ApplicationManager.getApplication().invokeLater(() -> {
                        ((RichChatWindow) panel).showLoginPrompt();
                    });
                } else if (panel instanceof UserInfoPanel) {
                    ApplicationManager.getApplication().invokeLater(() -> {
                        ((UserInfoPanel) panel).onSignOut();
                    });

                } else if (panel instanceof ApiListPanel) {
                    ApplicationManager.getApplication().invokeLater(() -> {
                        ((ApiListPanel) panel).onSignOut();
                    });

                }
            } catch (Exception e) {
                System.out.println("afterSignOutWindowAction error:" + e.getMessage());
            }
        }
    }

    /**
     * http 方式获取用户信息
     *
     * @param client
     * @param state
     * @return
     */
    @SneakyThrows
    private static XpUserEntity fetchUserInfo(HttpClient client, String state) {
        HttpRequest request = null;

        // The state is appended without encoding; login's state is hex only, so no escaping is
        // needed. With the 1 s timeout, a slow reply raises HttpTimeoutException, an IOException,
        // which becomes null, meaning "not yet".
        request = HttpRequest.newBuilder().uri(URI.create(userInfoUrl + "?state=" + state)).GET().timeout(Duration.ofSeconds(1)).build();
        HttpResponse<String> respond;
        try {
            // InterruptedException from send escapes through @SneakyThrows to pollUserInfo's
            // catch.
            respond = client.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            return null;
        }
        int i = respond.statusCode();
        // Any status other than 200 is treated like an unfinished login, so the poll simply tries
        // again.
        if (i != 200) {
            return null;
        }
        System.out.println("请求成功");

        String body = respond.body();
        if (!StringUtils.isNotEmpty(body)) {
            return null;
        }
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            JsonNode rootNode = objectMapper.readTree(body);
            // path() never returns null, so a missing "code" reads as 0 and counts as success.
            int code = rootNode.path("code").asInt();
            if (code != 0) {
                return null;
            }
            JsonNode data = rootNode.path("data");
            System.out.println("请求成功，data=" + data.asText());
            XpUserEntity user = new XpUserEntity();
            // toString() gives the JSON text of the node, so string values arrive wrapped in
            // quotes. replaceAll strips every double quote, including any inside the value.
            user.setName(Optional.of(data.path("name").toString()).orElse("").replaceAll("\"", ""));
            user.setEnName(Optional.of(data.path("enName").toString()).orElse("").replaceAll("\"", ""));
            user.setAvatarUrl(Optional.of(data.path("avatarUrl").toString()).orElse("").replaceAll("\"", ""));
            user.setAvatarThumb(Optional.of(data.path("avatarThumb").toString()).orElse("").replaceAll("\"", ""));
            user.setMobile(Optional.of(data.path("mobile").toString()).orElse("").replaceAll("\"", ""));
            user.setEmail(Optional.of(data.path("email").toString()).orElse("").replaceAll("\"", ""));
            user.setAccessToken(Optional.of(data.path("accessToken").toString()).orElse("").replaceAll("\"", ""));
            user.setRefreshToken(Optional.of(data.path("refreshToken").toString()).orElse("").replaceAll("\"", ""));
            // A missing number reads as 0 through asInt.
            user.setExpiresIn(Optional.of(data.path("expiresIn").asInt()).orElse(0));
            user.setRefreshTokenExpiresIn(Optional.of(data.path("refreshTokenExpiresIn").asInt()).orElse(0));
            // The token time is stamped locally when the reply is parsed, not taken from the
            // server.
            user.setObtainTokenTimestamp(System.currentTimeMillis());
            user.setState(state);

            return user;
        } catch (Exception e) {
            System.out.println("解析返回的JSON出错：" + e.getMessage());
            log.warn("checkForUpdate," + "解析返回的JSON出错：" + e.getMessage());
            return null;
        }
    }

    /**
     * The remote flag is cached for 300000 ms, which is five minutes. For example, a call four
     * minutes after a check returns the cached value, while a call five minutes after refetches.
     * Because the method is static synchronized, other callers wait during a refetch, which can
     * block for the 2 s request timeout.
     */
    public static synchronized boolean isAuthEnabled() {
        if (Objects.isNull(enableCheckTime)) {
            refreshAuthEnabled();
            return authEnabled;
        }
        if ((System.currentTimeMillis() - enableCheckTime) < 300000) {
            return authEnabled;
        }
        refreshAuthEnabled();
        return authEnabled;
    }

    /**
     * The flag changes only on a 200 reply with a non-empty body, where a missing "data" reads as
     * false. On any other status or on an exception, the old value stays. The time is still
     * stamped at the end, so a failed check is cached for five minutes too.
     */
    private static void refreshAuthEnabled() {
        HttpRequest request = null;
        try {
            request = HttpRequest.newBuilder().uri(URI.create(enableUrl)).GET().timeout(Duration.ofSeconds(2)).build();
            HttpClient client = HttpClient.newHttpClient();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            int i = response.statusCode();
            if (i == 200) {
                System.out.println("请求成功，body=" + response.body());

                String body = response.body();
                if (StringUtils.isNotEmpty(body)) {
                    ObjectMapper objectMapper = new ObjectMapper();
                    JsonNode rootNode = objectMapper.readTree(body);
                    enableCheckTime = System.currentTimeMillis();
                    authEnabled = rootNode.path("data").asBoolean();
                }
            }
        } catch (Exception e) {
            System.out.println("enableAuth error:" + e.getMessage());
        }
        enableCheckTime = System.currentTimeMillis();
    }

    /**
     * Empties the session. Panels are not told here; callers must run notifyAfterSignOut
     * themselves.
     */
    public static void clearUser() {
        XpUserSession.setCurrentUser((XpUserEntity) null);
    }

    public final void login() {
        // Without browser support login does nothing and shows no message.
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            return;
        }
        try {
            // 这里也可以自己生成uuid，只需要完成一对一传递就可以
            String state = UUID.randomUUID().toString().replace("-", "");

            // In this branch the session is a guest and auth is off. The panels are switched to
            // the signed-in view at once, so the guest can work while the browser login runs, and
            // the poll later replaces the guest with the real user.
            if (XpUserSession.isGuest() && !AuthService.isAuthEnabled()) {
                AuthService.getInstance().notifyAfterSignIn();
                openLoginPage(state);
                pollUserInfo(state);
                return;
            }

            // checkAuth has already started polling before the page opens, so a fast authorization
            // is not missed.
            if (!checkAuth(state)) {
                openLoginPage(state);
                return;
            }
            // The session is valid, so the dialog offers a logout. It runs on the Swing thread
            // because it blocks until the user answers.
            SwingUtilities.invokeLater(() -> {
                String msg = "当前登录用户为:" + XpUserSession.loadCurrentUser().getName();
                // 自定义按钮文本
                Object[] options = {"登出", "取消"};

                int option = JOptionPane.showOptionDialog(
                        null, // 父组件
                        msg,  // 对话框消息
                        "用户信息", // 对话框标题
                        JOptionPane.YES_NO_OPTION, // 确认选项
                        JOptionPane.INFORMATION_MESSAGE, // 消息类型
                        null, // 图标
                        options, // 自定义按钮选项数组
                        options[0] // 默认选中 "是"（登出）
                );

                // YES_OPTION is index 0, which maps to the first custom button, "登出".
                if (option == JOptionPane.YES_OPTION) {
                    // 用户点击"登出"
                    System.out.println("sign out xpDev");
                    // This may make a network call if the five-minute cache has run out. With auth
                    // off, a real user drops to a guest and the panels stay in the signed-in view.
                    // With auth on, the user is cleared and the panels show the login prompt. A
                    // guest who picks logout gets neither branch.
                    boolean enableAuth = isAuthEnabled();
                    if (!XpUserSession.isGuest() && !enableAuth) {
                        XpUserSession.loginAsGuest();
                        // 通知页面登灵成功了，要从窗口进行切换
                        ApplicationManager.getApplication().invokeLater(this::notifyAfterSignIn);
                    } else if (!XpUserSession.isGuest() && enableAuth) {
                        AuthService.clearUser();
                        ApplicationManager.getApplication().invokeLater(this::notifyAfterSignOut);
                    }
                }
            });

        } catch (Exception e) {
            // Only failures raised synchronously in login land here; errors inside the queued
            // tasks do not.
            log.warn("Failed to open the login page: " + e.getMessage());
        }
    }

}
