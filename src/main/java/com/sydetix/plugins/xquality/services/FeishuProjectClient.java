/*
 * Obtains plugin tokens, filters work items and looks up users through JSON POST calls to a remote
 * project API. The public methods build a request object and pass it to a shared pipeline. That
 * pipeline serializes with one snake_case ObjectMapper, substitutes the relative path into
 * BASE_URL_FORMAT, adds per-call headers and runs the call on the shared OkHttp client. One
 * variant unwraps a generic FeishuProjectApiResponse envelope and the other maps the body straight
 * to the target class. Failures are logged and reach callers as null. fetchTokenByUser instead
 * calls TOKEN_URL through java.net.http.
 */
package com.sydetix.plugins.xquality.services;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.sydetix.plugins.xquality.code.TimeUtils;
import com.sydetix.plugins.xquality.data.feishuProjectDto.PluginTokenRequest;
import com.sydetix.plugins.xquality.data.feishuProjectDto.PluginTokenResponse;
import com.sydetix.plugins.xquality.data.feishuProjectDto.UserQueryRequest;
import com.sydetix.plugins.xquality.data.feishuProjectDto.UserQueryResponse;
import com.sydetix.plugins.xquality.data.feishuProjectDto.WorkItemFilterRequest;
import com.sydetix.plugins.xquality.data.feishuProjectDto.WorkItemFilterResponse;
import com.sydetix.plugins.xquality.data.feishuProjectDto.common.FeishuProjectApiResponse;
import com.sydetix.plugins.xquality.data.feishuProjectDto.common.TimeInterval;
import com.sydetix.plugins.xquality.log.NotificationLogger;
import com.sydetix.plugins.xquality.ui.apitool.HttpClientHolder;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

public class FeishuProjectClient {
  private static final NotificationLogger LOGGER =
      new NotificationLogger(FeishuProjectClient.class);

  /**
   * Only fetchTokenByUser uses this endpoint; every other call builds its URL from
   * BASE_URL_FORMAT.
   */
  private static final String TOKEN_URL =
      "http://api-gateway.example/logger/api/project/token";
  private static final String PLUGIN_ID = "YOUR_PLUGIN_ID";
  private static final String PLUGIN_SECRET = "YOUR_PLUGIN_SECRET";
  private static final Integer TOKEN_TYPE = 1;
  private static final String TOKEN_PATH = "open_api/authen/plugin_token";
  /**
   * Its single %s is filled with PROJECT_KEY in filterWorkItems.
   */
  private static String WORK_ITEM_FILTER_PATH = "open_api/%s/work_item/filter";
  private static final String USER_QUERY_PATH = "open_api/user/query";

  /**
   * PROJECT_KEY goes into the URL path, while the project ids below travel in the request body.
   */
  private static String PROJECT_KEY = "csycxt";
  private static final String SECOND_PROJECT_ID = "636e66a3b21f0e3e73fe7942";

  private static String DEFAULT_PROJECT_ID = "6439030e85f12881e8f671fd";

  /**
   * Every path constant is relative and is substituted for %s here, so TOKEN_PATH is appended to
   * this base.
   */
  private static String BASE_URL_FORMAT = "https://project.feishu.cn/%s";

  /**
   * Shared by all calls, and configured once in the static block below before any request can use
   * it.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();

  static {
    // Maps camelCase Java properties to snake_case JSON keys in both directions, so expireTime is
    // read from expire_time.
    MAPPER.setPropertyNamingStrategy(PropertyNamingStrategy.SNAKE_CASE);
    // Keys the server adds beyond the DTO fields are ignored instead of failing the whole parse.
    MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
  }

  /**
   * Reuses the process-wide OkHttp client from HttpClientHolder instead of building one per call.
   */
  private static OkHttpClient httpClient() {
    return HttpClientHolder.Singleton.INSTANCE.httpClient();
  }

  /**
   * Fetches a plugin token and only prints the parsed envelope, so nothing is returned or stored.
   * The body is the request object's toString() rather than Jackson output, and errors end in a
   * printed stack trace.
   */
  private static void requestPluginToken() {
    OkHttpClient client = httpClient();
    PluginTokenRequest tokenRequest = new PluginTokenRequest(PLUGIN_ID, PLUGIN_SECRET, TOKEN_TYPE);
    RequestBody body =
        RequestBody.create(MediaType.parse("application/json"), tokenRequest.toString());
    String url = String.format(BASE_URL_FORMAT, TOKEN_PATH);
    Request request =
        new Request.Builder().url(url).post(body).addHeader("Content-Type", "application/json").build();

    // try-with-resources closes the response on every path, which releases its connection.
    try (Response response = client.newCall(request).execute()) {
      if (response.isSuccessful() && response.body() != null) {
        String responseText = response.body().string();
        System.out.println("Response: "+responseText);
        // Deserialize response into FeishuProjectApiResponse
        TypeReference<FeishuProjectApiResponse<PluginTokenResponse>> typeRef = new TypeReference<FeishuProjectApiResponse<PluginTokenResponse>>() {};
        FeishuProjectApiResponse<PluginTokenResponse> tokenResponse = MAPPER.readValue(responseText, typeRef);
        // Now we have the parsed response
        System.out.println("Data: " + tokenResponse.getData());
      } else {
        System.out.println("Request failed: " + response.code());
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Fetches one token, then filters with the same user key against the second project id and then
   * the default project id; the results are only held in locals.
   */
  private static void runFilterTest() {
    System.out.println("testFilter start");
    PluginTokenResponse tokenResponse = fetchPluginToken();
    String token = tokenResponse.getToken();
    Integer expireTime = tokenResponse.getExpireTime();
    WorkItemFilterResponse secondResponse = queryWorkItemsForSecondProject(token, "二手车");
    WorkItemFilterResponse defaultResponse = queryWorkItems(token, "二手车");
    System.out.println("testFilter end");
  }

  /**
   * Sends no extra headers, because headers is null. Returns null when the call or the parse
   * fails, since postRequest turns IOException into null, so callers must check the result before
   * reading the token.
   */
  public static PluginTokenResponse fetchPluginToken() {
    PluginTokenRequest request =
        new PluginTokenRequest(PLUGIN_ID, PLUGIN_SECRET, TOKEN_TYPE);
    FeishuProjectApiResponse<PluginTokenResponse> response =
        postRequest(TOKEN_PATH, request, PluginTokenResponse.class, null);
    return response != null ? response.getData() : null;
  }

  /**
   * This and the next wrapper differ only in the single project id placed in the body; the URL key
   * is PROJECT_KEY in both.
   */
  public static WorkItemFilterResponse queryWorkItems(String token, String userKey) {
    return filterWorkItems(token, userKey, List.of(DEFAULT_PROJECT_ID));
  }

  public static WorkItemFilterResponse queryWorkItemsForSecondProject(String token, String userKey) {
    return filterWorkItems(token, userKey, List.of(SECOND_PROJECT_ID));
  }

  /**
   * Only the start of updatedAt is set, taken from TimeUtils.monthsAgoToEpochMillis(6). X-USER-KEY
   * carries a fixed value, while the userKey argument goes into the request body.
   */
  private static WorkItemFilterResponse filterWorkItems(
      String token,
      String userKey,
      List<String> projectIds) {
    String filterPath = String.format(WORK_ITEM_FILTER_PATH,PROJECT_KEY);
    // A HashMap accepts a null token, whereas the Map.of used in queryUser throws
    // NullPointerException on one.
    Map<String, String> headers = new HashMap<>();
    headers.put("X-PLUGIN-TOKEN", token);
    headers.put("X-USER-KEY", "YOUR_USER_KEY");
    WorkItemFilterRequest filterRequest =
        new WorkItemFilterRequest(userKey, projectIds, 1, 10);
    TimeInterval updatedAt = new TimeInterval();
    updatedAt.setStart(TimeUtils.monthsAgoToEpochMillis(6));
    filterRequest.setUpdatedAt(updatedAt);
    return postAndParse(filterPath, filterRequest, WorkItemFilterResponse.class, headers);
  }

  /**
   * Asks for one user by key through the no-envelope path, so any failure yields null.
   */
  private static UserQueryResponse queryUser(String token, String userKey) {
    UserQueryRequest request =
        new UserQueryRequest(
            Collections.emptyList(), Collections.emptyList(), Collections.singletonList(userKey), "");
    Map<String, String> headers = Map.of("X-PLUGIN-TOKEN", token, "X-USER-KEY", "YOUR_USER_KEY");
    return postAndParse(USER_QUERY_PATH, request, UserQueryResponse.class, headers);
  }

  /**
   * Catches only IOException. Jackson parse errors are IOException subclasses too, so a malformed
   * body also yields null after logging.
   */
  private static <T, R> FeishuProjectApiResponse<R> postRequest(
      String path, T payload, Class<R> responseType, Map<String, String> headers) {
    try {
      return doPostRequest(path, payload, responseType, headers);
    } catch (IOException e) {
      LOGGER.error("Failed to send POST request to Feishu Project API: " + e.getMessage());
    }
    return null;
  }

  /**
   * Custom headers are appended after Content-Type, and the payload goes out in snake_case through
   * the shared mapper.
   */
  private static <T, R> FeishuProjectApiResponse<R> doPostRequest(
      String path, T payload, Class<R> responseType, Map<String, String> headers)
      throws IOException {
    OkHttpClient client = httpClient();
    String jsonBody = MAPPER.writeValueAsString(payload);
    RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonBody);
    String url = String.format(BASE_URL_FORMAT, path);
    Request.Builder builder =
        new Request.Builder().url(url).post(body).addHeader("Content-Type", "application/json");
    if (headers != null) {
      for (Map.Entry<String, String> header : headers.entrySet()) {
        builder.addHeader(header.getKey(), header.getValue());
      }
    }
    Request request = builder.build();
    try (Response response = client.newCall(request).execute()) {
      // A non-2xx status or a missing body becomes an IOException carrying the status code, which
      // the wrapper logs.
      if (!response.isSuccessful() || response.body() == null) {
        throw new IOException("Request failed: " + response.code());
      }
      String responseText = response.body().string();
      // R is erased at runtime, so getType is overridden to build
      // FeishuProjectApiResponse<responseType> from the Class argument; without this, data would
      // be read as untyped maps.
      TypeReference<FeishuProjectApiResponse<R>> typeRef =
          new TypeReference<FeishuProjectApiResponse<R>>() {
            @Override
            public Type getType() {
              return TypeFactory.defaultInstance()
                  .constructParametricType(FeishuProjectApiResponse.class, responseType);
            }
          };
      return MAPPER.readValue(responseText, typeRef);
    }
  }

  /**
   * Handles errors the same way as postRequest, but for endpoints whose body maps directly onto
   * responseType with no envelope.
   */
  private static <T, R> R postAndParse(
      String path, T payload, Class<R> responseType, Map<String, String> headers) {
    try {
      return doPostAndParse(path, payload, responseType, headers);
    } catch (IOException e) {
      LOGGER.error("Failed to send POST request to Feishu Project API: " + e.getMessage());
    }
    return null;
  }

  private static <T, R> R doPostAndParse(
      String path, T payload, Class<R> responseType, Map<String, String> headers) throws IOException {
    OkHttpClient client = httpClient();
    String jsonBody = MAPPER.writeValueAsString(payload);
    RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonBody);
    String url = String.format(BASE_URL_FORMAT, path);
    Request.Builder builder =
        new Request.Builder().url(url).post(body).addHeader("Content-Type", "application/json");
    if (headers != null) {
      for (Map.Entry<String, String> header : headers.entrySet()) {
        builder.addHeader(header.getKey(), header.getValue());
      }
    }
    Request request = builder.build();
    // The response is closed in finally rather than by try-with-resources, and the catch rethrows
    // unchanged, so IOException propagates to postAndParse.
    Response response = null;
    try {
       response =client.newCall(request).execute();
      if (!response.isSuccessful() || response.body() == null) {
        throw new IOException("Request failed: " + response.code());
      }
      String responseText = response.body().string();

      return MAPPER.readValue(responseText, responseType);
    } catch (Exception e) {
      throw e;
    } finally {
      if (response != null) {
        response.close();
      }
    }
  }

  /**
   * Creates a new java.net.http client per call and sends the URL-encoded user both as the query
   * string and as the form body, with a 3 second timeout. For example, user "a b" becomes
   * user=a+b. Returns null on a non-200 status, an empty body, an IO or parse error, an
   * interruption or a bad URI.
   */
  public static PluginTokenResponse fetchTokenByUser(String user) {
    HttpClient client = HttpClient.newHttpClient();
    StringBuilder body = new StringBuilder();
    try {
      body.append("user=").append(URLEncoder.encode(user, StandardCharsets.UTF_8));
      URI uri = new URI(TOKEN_URL + "?" + body);
      HttpRequest request =
          HttpRequest.newBuilder()
              .uri(uri)
              .header("Content-Type", "application/x-www-form-urlencoded")
              .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
              .timeout(Duration.ofSeconds(3))
              .build();
      HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
      if (response.statusCode() != 200) {
        return null;
      }

      String responseBody = response.body();
      if (StringUtils.isNotEmpty(responseBody)) {
        // This getType override pins the envelope's type argument to PluginTokenResponse, in the
        // same way as in doPostRequest.
        TypeReference<FeishuProjectApiResponse<PluginTokenResponse>> typeRef =
            new TypeReference<FeishuProjectApiResponse<PluginTokenResponse>>() {
              @Override
              public Type getType() {
                return TypeFactory.defaultInstance()
                    .constructParametricType(FeishuProjectApiResponse.class, PluginTokenResponse.class);
              }
            };
        FeishuProjectApiResponse<PluginTokenResponse> apiResponse = MAPPER.readValue(responseBody, typeRef);
        // A body holding the JSON literal null parses to a null envelope, which is returned as
        // null.
        return apiResponse == null ? null : apiResponse.getData();
      }
      return null;
    } catch (IOException | InterruptedException | URISyntaxException e) {
      LOGGER.warn("get plugin token fail：" + e.getMessage());
      return null;
    }
  }
}
