/*
 * Keeps the logged-in user's access token usable by comparing how long ago it was obtained against
 * 80% of its lifetimes. getValidAccessToken and the loop started by startRefreshTask run the same
 * checks on the user read from XpUserStorage. A missing token, or a refresh token older than 80%
 * of its lifetime, clears the user and starts a login when auth is enabled. An access token
 * younger than 80% of its lifetime is kept. Otherwise the refresh token is exchanged at
 * REFRESH_TOKEN_URL, and on success the new tokens, lifetimes and timestamp are written into the
 * user, which is then passed to XpUserSession.setCurrentUser.
 */
package com.sydetix.plugins.xquality.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sydetix.plugins.xquality.code.XpUserSession;
import com.sydetix.plugins.xquality.data.XpUserEntity;
import com.sydetix.plugins.xquality.log.NotificationLogger;
import com.sydetix.plugins.xquality.settings.XpUserStorage;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class TokenRefresher {
  // 创建线程池
  private static final ThreadPoolExecutor EXECUTOR =
      new ThreadPoolExecutor(
          1,  // corePoolSize
          1,  // maximumPoolSize
          5L,  // keepAliveTime (单位：秒)
          TimeUnit.SECONDS,
          new LinkedBlockingQueue<>(1) // 队列最多1个等待任务
      );

  private static TokenRefresher instance;
  private static String REFRESH_TOKEN_URL =
      "https://auth.example/feishu/auth/refreshToken";
  private static final NotificationLogger LOGGER =
      new NotificationLogger(TokenRefresher.class);

  /**
   * Returns the token to use now, or null when a login is needed or the refresh failed. With
   * expiresIn 7200 seconds the limit is 7200*1000*0.8 = 5760000 ms, so a token obtained 5000 s ago
   * is returned as is, while one obtained 6000 s ago is refreshed.
   */
  private static String getValidAccessToken() {

    XpUserEntity user = XpUserStorage.getInstance().getXpUserFromDisk();
    if (user == null || StringUtils.isEmpty(user.getAccessToken())) {
      System.out.println("用户未登录,跳转登录");
      if (AuthService.isAuthEnabled()) {
        // 删除登录信息
        AuthService.clearUser();
        // 登录
        AuthService.getInstance().login();
      }
      return null;
    }
    // This check runs before the access-token check, so a nearly expired refresh token leads to a
    // new login instead of a refresh attempt. The lifetime is in seconds, scaled to milliseconds
    // with a long multiply.
    if ((System.currentTimeMillis() - user.getObtainTokenTimestamp())
        > user.getRefreshTokenExpiresIn() * 1000L * 0.8) {
      System.out.println("当前时间减去获取token的时间大于refresh token过期时间的80%时，重新登录");
      if (AuthService.isAuthEnabled()) {
        // 删除登录信息
        AuthService.clearUser();
        // 登录
        AuthService.getInstance().login();
      }
      return null;
    }
    if ((System.currentTimeMillis() - user.getObtainTokenTimestamp())
        < user.getExpiresIn() * 1000 * 0.8) {
      // 如果当前时间减去获取token的时间小于token过期时间的80%时使用当前token
      return user.getAccessToken();
    }

    System.out.println("当前时间减去获取token的时间大于token过期时间的80%时，刷新token");
    // 获取新的token
    XpUserEntity response = requestRefreshToken(user.getRefreshToken());
    // On failure the stored user is left untouched, so the next call tries again.
    if (response == null) {
      return null;
    }
    user.setAccessToken(response.getAccessToken());
    user.setRefreshToken(response.getRefreshToken());
    user.setExpiresIn(response.getExpiresIn());
    user.setRefreshTokenExpiresIn(response.getRefreshTokenExpiresIn());
    // Resetting the timestamp makes the next age checks count from this refresh.
    user.setObtainTokenTimestamp(System.currentTimeMillis());
    XpUserSession.setCurrentUser(user);
    return response.getAccessToken();
  }

  /**
   * Builds an entity holding only the token fields and their lifetimes. Returns null on a non-200
   * status, an empty body, a non-zero code, a parse error or any send failure, and the request
   * times out after one second.
   */
  private static XpUserEntity requestRefreshToken(String refreshToken) {

    String jsonBody = "{\"refreshToken\":\"" + refreshToken + "\"}";

    HttpRequest request =
        HttpRequest.newBuilder()
            .uri(URI.create(REFRESH_TOKEN_URL))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(jsonBody))
            .timeout(Duration.ofSeconds(1))
            .build();

    HttpClient client = HttpClient.newHttpClient();
    try {
      System.out.println("请求刷新token");
      HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
      if (response.statusCode() != 200) {
        return null;
      }
      System.out.println("请求成功");
      String bodys = response.body();
      if (StringUtils.isNotEmpty(bodys)) {
        // 解析返回的JSON数据
        ObjectMapper objectMapper = new ObjectMapper();
        try {
          JsonNode rootNode = objectMapper.readTree(bodys);
          // 检查 code 字段
          int code = rootNode.path("code").asInt();
          if (code == 0) {
            // 提取 data 字段
            JsonNode data = rootNode.path("data");
            System.out.println("请求成功，data=" + data.asText());
            XpUserEntity xpUser = new XpUserEntity();
            // toString() on a text node yields its quoted JSON form, so replaceAll removes the
            // quotes; for the lifetimes, asInt() gives 0 when a field is missing.
            xpUser.setAccessToken(
                Optional.of(data.path("accessToken").toString()).orElse("").replaceAll("\"", ""));
            xpUser.setRefreshToken(
                Optional.of(data.path("refreshToken").toString()).orElse("").replaceAll("\"", ""));
            xpUser.setExpiresIn(Optional.of(data.path("expiresIn").asInt()).orElse(0));
            xpUser.setRefreshTokenExpiresIn(
                Optional.of(data.path("refreshTokenExpiresIn").asInt()).orElse(0));
            xpUser.setObtainTokenTimestamp(System.currentTimeMillis());
            return xpUser;
          }
        } catch (Exception e) {
          // 解析失败
          System.out.println("解析返回的JSON出错：" + e.getMessage());
          LOGGER.warn("requestRefreshToken,解析返回的JSON出错：" + e.getMessage());
        }
      }
    } catch (Exception e) {
      System.out.println("请求刷新token失败：" + e.getMessage());
    }
    return null;
  }

  /**
   * EXECUTOR has one thread and a queue of one. This loop never returns, so a second call waits in
   * the queue and a third is rejected with RejectedExecutionException.
   */
  public static void startRefreshTask() {

    EXECUTOR.execute(
        () -> {
          while (true) {
            try {
              // 1000*60*2 = 120000 ms. The sleep comes first, so the first check runs two minutes
              // after the loop starts.
              Thread.sleep(1000 * 60 * 2);
              // While the session is not valid the loop only sleeps; every continue below also
              // goes back to the sleep.
              if (XpUserSession.isSessionValid()) {
                System.out.println("refresh token---------------------------");
                XpUserEntity user = XpUserStorage.getInstance().getXpUserFromDisk();
                if (user == null || StringUtils.isEmpty(user.getAccessToken())) {
                  System.out.println("用户未登录,跳转登录");
                  if (AuthService.isAuthEnabled()) {
                    // 删除登录信息
                    AuthService.clearUser();
                    // 登录
                    AuthService.getInstance().login();
                  }
                  continue;
                }
                if ((System.currentTimeMillis() - user.getObtainTokenTimestamp())
                    > user.getRefreshTokenExpiresIn() * 1000L * 0.8) {
                  System.out.println("当前时间减去获取token的时间大于refresh token过期时间的80%时，重新登录");
                  if (AuthService.isAuthEnabled()) {
                    // 删除登录信息
                    AuthService.clearUser();
                    // 登录
                    AuthService.getInstance().login();
                  }
                  continue;
                }
                if ((System.currentTimeMillis() - user.getObtainTokenTimestamp())
                    < user.getExpiresIn() * 1000 * 0.8) {
                  // 如果当前时间减去获取token的时间小于token过期时间的80%时使用当前token
                  user.getAccessToken();
                  continue;
                }
                System.out.println("当前时间减去获取token的时间大于token过期时间的80%时，刷新token");

                // 获取新的token
                XpUserEntity response = requestRefreshToken(user.getRefreshToken());
                if (response == null) {
                  continue;
                }
                // Applies the same update as getValidAccessToken, so a token refreshed here is
                // already young on the next cycle.
                user.setAccessToken(response.getAccessToken());
                user.setRefreshToken(response.getRefreshToken());
                user.setExpiresIn(response.getExpiresIn());
                user.setRefreshTokenExpiresIn(response.getRefreshTokenExpiresIn());
                user.setObtainTokenTimestamp(System.currentTimeMillis());
                XpUserSession.setCurrentUser(user);
                response.getAccessToken();
              }

            } catch (Exception ex) {
              // Catching every exception here keeps the loop alive after any failure, including an
              // interrupted sleep.
              System.out.println("refresh token error:" + ex.getMessage());
              ex.printStackTrace();
            }
          }
        });
  }
}
