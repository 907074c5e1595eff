/*
 * Turns Spring-style handler methods into curl commands, converts between curl text, JSON and
 * CurlEntity objects, sends those entities as HTTP calls and stores them. Generation collects the
 * method's parameter types from PSI and builds a Chinese prompt for GatewayProvider, then returns
 * the raw reply. parseCurl reads that reply when it is one-line curl text, and parseCurlJson reads
 * it when it is JSON; the helpers in the code-package CurlUtils do the low-level parsing.
 * buildCurlString renders an entity back to text in single-line or continued-line form.
 * sendCurlRequest runs an entity through the shared OkHttp client and reports every outcome in a
 * completed future. The split, env and save helpers adjust URLs against configured environments
 * and persist entities through XAPICurlStorage.
 */
package com.sydetix.plugins.xquality.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiPrimitiveType;
import com.intellij.psi.PsiType;
import com.intellij.psi.impl.source.PsiClassReferenceType;
import com.sydetix.plugins.xquality.code.ClipboardUtils;
import com.sydetix.plugins.xquality.code.PsiUtils;
import com.sydetix.plugins.xquality.data.CurlEntity;
import com.sydetix.plugins.xquality.data.CurlRequest;
import com.sydetix.plugins.xquality.data.CurlResponse;
import com.sydetix.plugins.xquality.data.EnvState;
import com.sydetix.plugins.xquality.data.HeaderState;
import com.sydetix.plugins.xquality.data.HttpEnum;
import com.sydetix.plugins.xquality.data.UrlSplitResult;
import com.sydetix.plugins.xquality.listeners.ReviewChangeListener;
import com.sydetix.plugins.xquality.log.NotificationLogger;
import com.sydetix.plugins.xquality.settings.XAPIConfig;
import com.sydetix.plugins.xquality.settings.XAPICurlStorage;
import com.sydetix.plugins.xquality.ui2.ApiToolWindowFactory;
import com.sydetix.plugins.xquality.ui.apitool.HttpClientHolder;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.client.utils.URIBuilder;
import org.jetbrains.annotations.NotNull;

/**
 * curl 命令的生成、解析、转换与发送工具
 */
public class CurlUtils {
    /**
     * Both the info-level log calls and the showInfo messages below go through this one logger.
     */
    private static final NotificationLogger logger = new NotificationLogger(CurlUtils.class);

    /**
     * curlCommand is the prefix shown in the prompt's part-order rule. oneMode and manyMode are
     * compared against the mode argument of generateCurlByMode; any other mode adds no numbered
     * rule 1 to the prompt.
     */
    private static String curlCommand = "curl";
    private static String oneMode = "one";
    private static String manyMode = "many";

    /**
     * Builds a fixed block of four sample curl lines, each ending in "# <n>. description" with n
     * drawn from 0 to 99. It parses them with the code-package parser and gives every resulting
     * entity a fresh UUID, so repeated calls yield distinct ids and usually distinct comments.
     */
    public static List<CurlEntity> buildSampleCurlEntities()  {
        ActivityRecorder.record();
        SecureRandom random = new SecureRandom();
        String response = "curl -X POST '/admin/order/getOrderList' -H 'Content-Type: application/json' -d '{\"PAGE_INDEX\":1,\"PAGE_SIZE\":10,\"SALE_ORDER_CODE\":\"SO123456\"}' # " +
                random.nextInt(100) +
                ". 测试有效订单列表查询，包含订单编号\n" +
                "curl -X POST '/admin/order/getOrderList' -H 'Content-Type: application/json' -d '{\"PAGE_INDEX\":2,\"PAGE_SIZE\":5,\"CUST_NAME\":\"John Doe\"}' # " +
                random.nextInt(100) +
                ". 测试有效订单列表查询，按客户名称进行筛选\n" +
                "curl -X POST '/admin/order/getOrderList' -H 'Content-Type: application/json' -d '{\"PAGE_INDEX\":1,\"PAGE_SIZE\":10,\"ORDER_STATUS_LIST\":[\"500\",\"510\"]}' # " +
                random.nextInt(100) +
                ". 测试有效订单列表查询，按订单状态过滤\n" +
                "curl -X POST 'http://api-gateway.test.example/oms-admin-boot/admin/order/getOrderList' " +
                "-H 'record-role-id: 1321' " +
                "-H 'record-emp-code: 12345678901234' " +
                "-H 'record-appid: YOUR_APP_ID' " +
                "-H 'logan: test' " +
                "-H 'Accept: */*' " +
                "-H 'User-Agent: XAPI-Tool/3.8.0' " +
                "-H 'Content-Type: application/json' " +
                "-d '{\"PAGE_INDEX\":1,\"PAGE_SIZE\":10,\"SALE_ORDER_CODE\":\"SO123456\"}' # " +
                random.nextInt(100) +
                ". 测试正常的订单列表查询，包含订单编号\n";

        // The whole multi-line text goes to the parser in one call. The loop then stamps each
        // returned entity with its own random UUID, so a later saveCurlEntity treats it as new.
        List<CurlEntity> list = com.sydetix.plugins.xquality.code.CurlUtils.parseCurlCommands(response);
        for (CurlEntity entity : list){
            assignUuid(entity);
        }
        return list;
    }
    /**
     * Asks for a single curl as a JSON object with method, url, headers, body and comment fields.
     * The parameter types of the method are gathered first so that their class sources can be
     * appended to the prompt's code block.
     */
    public static String generateCurl(PsiMethod method, String content) {
        List<String> types = new ArrayList<>();
        if (method != null) {
            // PSI may only be read under a read action. collectParameterTypes resolves classes and
            // reads their text, so the whole loop also runs inside ReadAction.run rather than just
            // the parameter fetch.
            PsiParameter[] parameters = ReadAction.compute(() -> method.getParameterList().getParameters());
            ReadAction.run(() -> {
                for (PsiParameter parameter : parameters) {
                    collectParameterTypes(types, parameter.getType());
                }
            });
        }
        StringBuilder sb = new StringBuilder();
        sb.append("\n要求：\n");
        sb.append("1. 只输出组成CURL的命令，转化成JSON对象格式返回, 第一层包括method, url, headers, body, comment等字段(body如果没有就不用返回, comment是用中文来描述测试哪个代码分支的), 并且用代码块包裹。\n");
        sb.append("2. 参数根据给出的信息尽量补充完整字段及模拟字段值，Get请求的参数要补充到url后，Post请求的参数放在body字段中。不知道host的情况下，不需要补充host，只输出URI部分，不要输出CURL json结构之外任何额外信息，包括说明与注释等；\n");
        return generateCurlWithPrompt(method, content, types, sb, null);
    }

    /**
     * Assembles the prompt in a fixed order: a title with the method name, the known URL and HTTP
     * verb from PsiUtils, the optional headers and host from curlEntity, the caller's rule block
     * sb, and the optional context. A fenced block holding the method source and every collected
     * type source comes last. The model's reply is returned unparsed.
     */
    private static String generateCurlWithPrompt(PsiMethod method, String content, List<String> types, StringBuilder sb, CurlEntity curlEntity) {
        StringBuilder prompt = new StringBuilder("生成API "+ReadAction.compute(method::getName)+" 的CURL\n");
        String url = ReadAction.compute(() -> PsiUtils.getFullMappingPath(method));
        String apiMethod = ReadAction.compute(() -> PsiUtils.getHttpMethodOf(method));
        prompt.append("已知,");
        if (StringUtils.isNotEmpty(url)) {
            prompt.append("url: ").append(url).append("\n");
        }
        if (StringUtils.isNotEmpty(apiMethod)) {
            prompt.append("method: ").append(apiMethod).append("\n");
        }
        // curlEntity's headers are printed as the Map's toString form, and its URL is labelled as
        // the host. When curlEntity is null, only the URL and verb derived from PSI are given.
        if (curlEntity != null) {
            if (null != curlEntity.getHeaders() && !curlEntity.getHeaders().isEmpty()) {
                prompt.append("headers(生成curl时需要调整成合适的格式): ").append(curlEntity.getHeaders()).append("\n");
            }
            if (null != curlEntity.getUrl()) {
                prompt.append("host: ").append(curlEntity.getUrl()).append("\n");
            }
        }
        prompt.append(sb);

        if (StringUtils.isNotEmpty(content)) {
            prompt.append("上下文如下：\n").append(content).append("\n");
        }
        ActivityRecorder.record();
        // This is printed before the code block is appended, so the console shows the descriptive
        // part of the prompt without the source text.
        System.out.println("[generateAPICurl], request:" + prompt.toString());

        // The method's full source comes first inside the fence, then one collected type source
        // per line, in the order collectParameterTypes found them.
        prompt.append("```code\n").append(ReadAction.compute(method::getText)).append("\n");
        for (String type : types) {
            prompt.append(type).append("\n");
        }
        prompt.append("```\n");
        // The reply is returned as-is. The JSON shape that generateCurl asks for is what
        // parseCurlJson reads, and the one-line curl shape that generateCurlByMode asks for is
        // what parseCurl reads.
        String curlString = GatewayProvider.createDefault().query(prompt.toString());
        System.out.println("[generateAPICurl], curlString:" + curlString);
        return curlString;
    }

    /**
     * Builds the rule block by mode. In many mode it asks for 1 to 10 differing one-line commands,
     * each ending in "# comment". In one mode it asks for a single one-line command. Rules 2 and
     * 3, on part order, quoting and where parameters go, are always added. curlEntity is forwarded
     * so that its headers and host enter the prompt.
     */
    public static String generateCurlByMode(PsiMethod method, String content, String mode, CurlEntity curlEntity) {
        List<String> types = new ArrayList<>();
        if (method != null) {
            PsiParameter[] parameters = ReadAction.compute(() -> method.getParameterList().getParameters());
            ReadAction.run(() -> {
                for (PsiParameter parameter : parameters) {
                    collectParameterTypes(types, parameter.getType());
                }
            });
        }
        // The default prefix text is "curl" plus a hint that -X follows. Only one mode can switch
        // it to "curl -v" when the addCurlVerbose request setting is on; many mode never asks for
        // -v.
        String curlCmdStr = curlCommand + "(后面接参数为-X)";
        StringBuilder sb = new StringBuilder();
        if (manyMode.equals(mode)) {
            sb.append("\n要求：\n");
            sb.append("1. 需要输出几条CURL的命令(最少1条, 最多10条), 每条命令的参数要不同,每条命令都是一行(不要分成多行), 确保代码会走到不同的代码分支, 每条命必须要给出的简单的中文描述(对应下文的comment字段, 是用来测试哪个代码分支的, 放在curl命令的最后面)；\n");
        } else if (oneMode.equals(mode)) {
            sb.append("\n要求：\n");
            sb.append("1. 需要输出1条CURL的命令,这条命令都是一行(不要分成多行)；\n");
            if (XAPIConfig.getInstance().getRequestSettings().isAddCurlVerbose()) {
                curlCmdStr = curlCommand + " -v(后面接参数为-X)";
            }
        }
        // The prescribed order is prefix, method, url, headers, data, then "#" and the comment.
        // The url, each header and the whole data part must be single-quoted, which matches the
        // quoting buildCurlString itself produces.
        sb.append("\n2. 每条curl命令的各部分的顺序(从前到后)为:"+curlCmdStr+"+method(POST或者GET)+url(host+path)+header+data+#+comment; 需要用英文单引号括起来的部分为这3部分:url整体+每个header+data整体\n");
        sb.append("\n3. 参数根据给出的信息尽量补充完整字段及模拟字段值，Get请求的参数要补充到url后，Post请求的参数放在body字段中。不要补充host，只输出URI部分，不要输出CURL json结构之外任何额外信息；\n");
        return generateCurlWithPrompt(method, content, types, sb, curlEntity);
    }

    // 递归收集所有参数类型，处理泛型并过滤掉 Java 基础类型
    private static void collectParameterTypes(List<String> types, PsiType type) {
        // Example: a parameter of type Map<String, UserDto> resolves to java.util.Map, which has
        // two type arguments. String is a java. class with none and is skipped, while UserDto is
        // added as its full class text. Arrays, wildcards and other non-class types fall through
        // and add nothing. A type seen twice is added twice.
        if (type instanceof PsiPrimitiveType) {
            // 过滤掉基础类型
            return;
        }

        if (type instanceof PsiClassReferenceType) {
            PsiClassReferenceType classType = (PsiClassReferenceType) type;
            // resolve yields null when the class cannot be found in the project or libraries, and
            // then nothing is added for this type.
            PsiClass psiClass = classType.resolve();
            if (psiClass != null) {
                String qualifiedName = psiClass.getQualifiedName();
                if (qualifiedName != null && (qualifiedName.startsWith("java.") || qualifiedName.startsWith("javax."))) {
                    // 没有泛型参数的 Java 类型，跳过它
                    if (classType.getParameterCount() == 0) {
                        return;
                    }
                    // 遍历泛型参数
                    for (PsiType typeArgument : classType.getParameters()) {
                        collectParameterTypes(types, typeArgument);
                    }
                } else {
                    // 添加用户自定义的参数类型
                    types.add(psiClass.getText());
                }
            }
        }
    }

    /**
     * Returns null for empty text, for text that does not start with "curl" after trimming, and
     * for commands lacking a URL or method. Otherwise the URL and method, the body, the headers
     * and the comment are each extracted by separate code-package helpers from the same trimmed
     * command.
     */
    public static CurlEntity parseCurl(String curlCmd) {
        if (StringUtils.isEmpty(curlCmd)) {
            return null;
        }
        curlCmd = curlCmd.trim();
        if (!curlCmd.startsWith("curl")) {
            return null;
        }
        CurlEntity curlEntity = new CurlEntity();
        Map<String, String> headers = new HashMap<>();
        com.sydetix.plugins.xquality.code.CurlUtils.fillRequestFromCurl(curlCmd, headers, curlEntity);
        JsonNode jsonNode = com.sydetix.plugins.xquality.code.CurlUtils.extractBody(curlCmd);
        curlEntity.setBody(jsonNode);
        curlEntity.setHeaders(com.sydetix.plugins.xquality.code.CurlUtils.extractHeaders(curlCmd));
        // This check runs after the body and headers have been set, so a rejected command still
        // costs the full extraction. Callers get the same null for non-curl text and for
        // incomplete commands.
        if (StringUtils.isEmpty(curlEntity.getUrl()) || StringUtils.isEmpty(curlEntity.getMethod())) {
            logger.showInfo("parseCurlString, parse url is empty");
            return null;
        }
        String comment = com.sydetix.plugins.xquality.code.CurlUtils.extractComment(curlCmd);
        if (StringUtils.isNotEmpty(comment)) {
            curlEntity.setComment(comment);
        }
        // The stored command text is the trimmed input, not a re-rendering of the parsed fields.
        curlEntity.setCurlCommandStr(curlCmd);
        return curlEntity;
    }

    /**
     * Every map entry becomes an enabled HeaderState, in the map's iteration order. A null map
     * yields a new empty list that callers can still add to.
     */
    public static List<HeaderState> toHeaderStates(Map<String, String> m) {
        if (m == null) {
            return new ArrayList<>();
        }
        List<HeaderState> list = new ArrayList<>();
        for (Map.Entry<String, String> e : m.entrySet()) {
            HeaderState headerState = new HeaderState();
            headerState.setEnable(true);
            headerState.setKey(e.getKey());
            headerState.setValue(e.getValue());
            list.add(headerState);
        }
        return list;
    }

    /**
     * Only enabled entries are kept. When two enabled entries share a key, the later one
     * overwrites the earlier. A null or empty list returns Collections.emptyMap(), which cannot be
     * modified.
     */
    public static Map<String, String> toHeaderMap(List<HeaderState> headerStates) {
        if (CollectionUtils.isEmpty(headerStates)) {
            return Collections.emptyMap();
        }
        Map<String, String> headers = new HashMap<>(headerStates.size());
        for (HeaderState hs : headerStates) {
            if (hs.isEnable()) {
                headers.put(hs.getKey(), hs.getValue());
            }
        }
        return headers;
    }


    /**
     * Adds to dst only the src headers whose key dst lacks, so existing dst values always win.
     * Among duplicate src keys the first is kept. Example: dst [A=1] and src [A=2, B=3, B=4] leave
     * dst as [A=1, B=3]. The added entries follow HashMap order, not src order.
     */
    public static void mergeHeaders(List<HeaderState> dst, List<HeaderState> src) {
        if (dst == null || src == null) {
            return;
        }
        List<String> keys = dst.stream().map(HeaderState::getKey).collect(Collectors.toList());
        Map<String, HeaderState> map = src.stream().collect(Collectors.toMap(HeaderState::getKey, p -> p, (k1, k2) -> k1));
        for (Map.Entry<String, HeaderState> e : map.entrySet()) {
            if (!keys.contains(e.getKey())) {
                dst.add(e.getValue());
            }
        }
    }

    public static void applyEnvState(CurlEntity curlEntity, EnvState envState) {
        if (curlEntity == null || envState == null) {
            return;
        }
        Map<String, String> src = toHeaderMap(envState.getHeader());
        Map<String, String> dst = curlEntity.getHeaders();
        src.forEach((k, v)
                -> dst.merge(k, v, (v1, v2) -> v));
        curlEntity.setUrl(com.sydetix.plugins.xquality.code.CurlUtils.joinUrl(envState.getHost(), curlEntity.getUrl()));
    }

    /**
     * Strips a surrounding code fence, then maps the JSON onto CurlEntity, returning null if
     * Jackson fails. For GET requests the query part of the URL is moved into getParams, and the
     * URL is replaced by what splitUrlAndParams returns. runDemo exercises this with a URL that
     * carries p1 and p2.
     */
    public static CurlEntity parseCurlJson(String curlString) {
        curlString = com.sydetix.plugins.xquality.code.CurlUtils.stripCodeFence(curlString);
        logger.info("[parseCurlStringJsonFormat]before parse to obj:" + curlString);
        ObjectMapper objectMapper = new ObjectMapper();
        CurlEntity entity;
        try {
            entity = objectMapper.readValue(curlString, CurlEntity.class);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            return null;
        }
        if (entity != null && "GET".equalsIgnoreCase(entity.getMethod()) && StringUtils.isNotEmpty(entity.getUrl())) {
            Map<String, String> getParams = new HashMap<>();
            String url = com.sydetix.plugins.xquality.code.CurlUtils.splitUrlAndParams(entity.getUrl(), getParams);
            entity.setUrl(url);
            entity.setGetParams(getParams);
        }
        logger.info("[parseCurlStringJsonFormat]after parse to obj:" + entity);
        return entity;
    }

    /**
     * In formatted mode this ends the current line with " \" and the platform separator, so a
     * shell reads the next line as the same command. Otherwise nothing is appended and the command
     * stays on one line.
     */
    private static void appendLineContinuation(StringBuilder curlStr, boolean format) {
        if (format) {
            curlStr.append(" \\").append(System.lineSeparator());
        }
    }

    /**
     * Includes the comment and never adds -v. toFormattedCurl below always uses continued lines,
     * includes the comment and adds -v.
     */
    public static String toCurlString(CurlEntity curlEntity, boolean format) {
        return buildCurlString(curlEntity, format, false, false);
    }

    public static String toFormattedCurl(CurlEntity curlEntity) {
        return buildCurlString(curlEntity, true, false, true);
    }

    // 核心构建方法
    private static String buildCurlString(CurlEntity curlEntity, boolean format, boolean excludeComment, boolean addVerbose) {
        if (curlEntity == null) {
            return "";
        }
        String quote = "'";
        String method = curlEntity.getMethod();
        String url = curlEntity.getUrl();
        Map<String, String> headers = curlEntity.getHeaders();
        Map<String, String> getParams = curlEntity.getGetParams();
        JsonNode body = curlEntity.getBody();

        StringBuilder curlStr = new StringBuilder();
        StringBuilder strGetParam = new StringBuilder();
        // The params are appended as key=value pairs joined by "&" in map iteration order, exactly
        // as stored, with no encoding.
        if (getParams != null && !getParams.isEmpty()) {
            for (Map.Entry<String, String> entry : getParams.entrySet()) {
                if (strGetParam.length() > 0) {
                    strGetParam.append("&");
                }
                strGetParam.append(entry.getKey()).append("=").append(entry.getValue());
            }
        }

        curlStr.append("curl");
        if (addVerbose) {
            curlStr.append(" -v");
        }
        curlStr.append(" -X ").append(method);
        curlStr.append(" ").append(quote).append(url);
        // A "?" and the joined params are added only when at least one param exists. Otherwise the
        // URL is closed with its quote unchanged.
        if (StringUtils.isEmpty(strGetParam.toString())) {
            curlStr.append(quote);
        } else {
            curlStr.append("?").append(strGetParam).append(quote);
        }

        // In formatted mode the URL always occupies its own line.
        appendLineContinuation(curlStr, format);

        if (headers != null && !headers.isEmpty()) {
            // index is bumped before the null check, so it tracks the entry's position in the map.
            // It is then compared with size to spot the final entry.
            int index = 0;
            int size = headers.size();
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                index++;
                if (null == entry.getKey() || null == entry.getValue()) {
                    continue;
                }
                curlStr.append(" -H ").append(quote).append(entry.getKey()).append(": ").append(entry.getValue()).append(quote);
                if (format) {
                    if (index == size) {
                        // This decides whether anything follows the last header: a body, or else a
                        // comment unless it is excluded or empty.
                        boolean isLastLine = body == null && (excludeComment || StringUtils.isEmpty(curlEntity.getComment()));
                        // When nothing follows the last header, a plain line separator closes the
                        // header block instead of a trailing backslash.
                        if (isLastLine) {
                            curlStr.append(System.lineSeparator());
                        } else {
                            appendLineContinuation(curlStr, format);
                        }
                    } else {
                        appendLineContinuation(curlStr, format);
                    }
                }
            }
        }
        // The body is pretty-printed in formatted mode and compact otherwise. A serialization
        // failure is rethrown unchecked. A continuation after the body is written only when a
        // comment will follow it.
        if (body != null) {
            ObjectMapper objectMapper = new ObjectMapper();

            String jsonBody;
            try {
                if (format) {
                    jsonBody = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(body);
                } else {
                    jsonBody = objectMapper.writeValueAsString(body);
                }
            } catch (JsonProcessingException e) {
                logger.info("get jsonBody error:" + body);
                throw new RuntimeException(e);
            }
            if (jsonBody != null) {
                curlStr.append(" -d ").append(quote).append(jsonBody).append(quote);
                if (!excludeComment && StringUtils.isNotEmpty(curlEntity.getComment())) {
                    appendLineContinuation(curlStr, format);
                }
            }
        }

        if (!excludeComment && StringUtils.isNotEmpty(curlEntity.getComment())) {
            // In formatted mode the previous continuation already broke the line, so no leading
            // space is needed. On a single line " # " keeps the comment separated from the last
            // part.
            curlStr.append(format ? "# " : " # ").append(curlEntity.getComment());
        }
        return curlStr.toString();
    }

    /**
     * Renders one line without the comment or -v, then hands the text to CurlFormatter for layout.
     * saveCurlEntity stores this same text through setMd5, so two entities that differ only in
     * their comment get equal values.
     */
    public static String toCurlForDisplay(CurlEntity curlEntity) {
        String curlCommand = buildCurlString(curlEntity, false, true, false);
        return CurlFormatter.format(curlCommand);
    }

    /**
     * Returns a future that the code paths inside the try complete normally, with failures
     * reported through errorMsg rather than by completing exceptionally. When the entity is
     * missing, the future is already complete on return. Otherwise it completes on an OkHttp
     * callback thread once the call ends. rowIndex is copied into the response so results can be
     * matched to their row.
     */
    public static CompletableFuture<CurlResponse> sendCurlRequest(CurlRequest curlRequest) {
        CompletableFuture<CurlResponse> future = new CompletableFuture<>();
        CurlResponse curlResponse = new CurlResponse();
        try {
            if (null == curlRequest.getCurlEntity()) {
                curlResponse.setErrorMsg("param illegal");
                future.complete(curlResponse);
                return future;
            }
            Integer rowCount = curlRequest.getRowCount();
            Integer rowIndex = curlRequest.getRowIndex();
            curlResponse.setRowIndex(rowIndex);
            CurlEntity curlEntity = curlRequest.getCurlEntity();
            // The first param gets "?" unless the URL already holds one, and every other param
            // gets "&". Example: URL /a?x=1 with {p=2} becomes /a?x=1&p=2, and URL /a with {p=2,
            // q=3} becomes /a?p=2&q=3, in key-set order.
            StringBuilder urlSb = new StringBuilder(curlEntity.getUrl());
            boolean firstParam = true;
            if (null != curlEntity.getGetParams()) {
                Set<String> getParamKeys = curlEntity.getGetParams().keySet();
                for (String key : getParamKeys) {
                    if (firstParam && !curlEntity.getUrl().contains("?")) {
                        urlSb.append("?");
                    } else {
                        urlSb.append("&");
                    }
                    urlSb.append(key).append("=").append(curlEntity.getGetParams().get(key));
                    firstParam = false;
                }
            }
            Request.Builder builder = new Request.Builder();
            builder.url(urlSb.toString());
            String httpMethod = curlEntity.getMethod().toUpperCase();

            // A missing body leaves bodyStr empty, so POST and other methods still send an empty
            // application/json body.
            String bodyStr = "";
            if (null != curlEntity.getBody()) {
                JsonNode bodyObj = curlEntity.getBody();
                ObjectMapper mapper = new ObjectMapper();
                try {
                    bodyStr = mapper.writeValueAsString(bodyObj);
                } catch (JsonProcessingException e) {
                    System.out.println("[sendHttpCall]body to str error");
                    throw new RuntimeException(e);
                }
            }
            // Only GET goes out without a body. POST and every other method get the same JSON
            // body, including methods that OkHttp may refuse to send with a body; such a refusal
            // is caught by the outer catch.
            if (HttpEnum.HttpMethod.GET.name().equals(httpMethod)) {
                RequestBody requestBody = null;
                builder.method(httpMethod, requestBody);
            } else if (HttpEnum.HttpMethod.POST.name().equals(httpMethod)) {
                RequestBody requestBody = RequestBody.create(bodyStr, MediaType.parse("application/json"));
                builder.method(httpMethod, requestBody);
            } else {
                RequestBody requestBody = RequestBody.create(bodyStr, MediaType.parse("application/json"));
                builder.method(httpMethod, requestBody);
            }
            if (null != curlEntity.getHeaders()) {
                for (Map.Entry<String, String> entry : curlEntity.getHeaders().entrySet()) {
                    // addHeader keeps repeated names instead of replacing them. A name or value
                    // that OkHttp rejects throws, and the outer catch turns that into errorMsg.
                    builder.addHeader(entry.getKey(), entry.getValue());
                }
            }

            System.out.println("处理第" + rowIndex + "行(总共:" + rowCount + "行), 构造请求完毕");
            Request request = builder.build();

            // The start timestamp is kept here, and both callbacks subtract it to get the elapsed
            // milliseconds stored in costTime.
            long costTimeMs = System.currentTimeMillis();

            // enqueue returns at once and runs the call on OkHttp's dispatcher. The callbacks
            // capture curlResponse and future, so this method returns the future before it is
            // complete.
            HttpClientHolder.Holder.INSTANCE.getHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public final void onFailure(@NotNull Call call, @NotNull IOException e) {
                    System.out.println("处理第" + rowIndex + "行(总共:" + rowCount + "行), 返回失败");
                    String errorInfo = String.format("%s", e);
                    long costTimeMsInner = System.currentTimeMillis();
                    long costTime = costTimeMsInner - costTimeMs;
                    curlResponse.setErrorMsg(errorInfo);
                    curlResponse.setErrorStackTrace(ExceptionUtils.getStackTrace(e));
                    curlResponse.setCostTime(costTime);
                    future.complete(curlResponse);
                    e.printStackTrace();
                }

                @Override
                public final void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                    try {
                        System.out.println("处理第" + rowIndex + "行(总共:" + rowCount + "行), 返回成功");
                        long costTimeMsInner = System.currentTimeMillis();
                        long costTime = costTimeMsInner - costTimeMs;
                        // Reading the whole body and its content type happens inside the try, so
                        // any exception here becomes the error message via the catch. In that case
                        // the code and cost time are left unset.
                        String responseBody = response.body().string();
                        String contentType = response.body().contentType().toString();
                        int httpCode = response.code();
                        // Non-2xx responses and HTML pages both put their text into errorMsg
                        // rather than responseBody. The content type, cost time and HTTP code are
                        // recorded in every case that reaches this point.
                        if (!response.isSuccessful()) {
                            curlResponse.setErrorMsg(responseBody);
                        } else if (com.sydetix.plugins.xquality.code.CurlUtils.isHtml(responseBody)) {
                            curlResponse.setErrorMsg(responseBody);
                        } else {
                            curlResponse.setResponseBody(responseBody);
                        }
                        curlResponse.setContentType(contentType);
                        curlResponse.setCostTime(costTime);
                        curlResponse.setCode(httpCode);
                        System.out.println("响应结果打印, response.isSuccessful():" + response.isSuccessful() + ",httpCode:" + httpCode);
                        future.complete(curlResponse);
                    } catch (Exception ex) {
                        curlResponse.setErrorMsg(ex.getMessage());
                        future.complete(curlResponse);
                        return;
                    } finally {
                        // The response is closed on both the success and the exception path,
                        // releasing its connection.
                        response.close();
                    }
                }
            });
        } catch (Exception e) {
            // This catch handles anything thrown while the request is built, such as a null URL or
            // method, a body serialization error or a builder rejection. It gives errorMsg with no
            // cost time or code.
            System.out.println("处理第" + curlRequest.getRowIndex() + "行(总共:" + curlRequest.getRowCount() + "行), 抛出异常");
            curlResponse.setErrorMsg(e.getMessage());
            future.complete(curlResponse);
            e.printStackTrace();
        }
        return future;
    }

    /**
     * Mutates the entity in place. When the config asks for it and the method's module is found,
     * the module name is joined in front of the existing URL. A null entity or method, or an empty
     * URL, leaves the entity untouched.
     */
    public static void addModuleNameToUrl(Project project, PsiMethod method, CurlEntity curlEntity) {
        boolean noEntity = null == curlEntity;
        boolean noMethod = null == method;
        if (noEntity || noMethod) {
            System.out.println("[getUrlWithModule]param is null, b1:" + noEntity + ", b3:" + noMethod);
            return;
        }

        boolean noUrl = StringUtils.isEmpty(curlEntity.getUrl());
        if (noUrl) {
            System.out.println("[getUrlWithModule]url is empty, b2:" + noUrl);
            return;
        }
        boolean needAddModuleName = XAPIConfig.getInstance().needAddModuleName();
        if (needAddModuleName) {
            String url = curlEntity.getUrl();
            Module module = PsiUtils.getModuleOf(project, method);
            if (module != null) {
                String newUrl = com.sydetix.plugins.xquality.code.CurlUtils.joinUrl(module.getName(), url);
                curlEntity.setUrl(newUrl);
            } else {
                System.out.println("[getUrlWithModule]module is null");
            }
        }
    }

    /**
     * Returns null for a null entity, an empty URL, a relative URL or when no environments are
     * configured. With no env match, the host and path are split from the URL itself. A malformed
     * URL there throws the URISyntaxException that URIBuilder raises.
     */
    public static UrlSplitResult splitUrlByEnv(CurlEntity curlEntity) throws Exception {
        if (curlEntity == null) {
            return null;
        }
        if (StringUtils.isEmpty(curlEntity.getUrl())) {
            return null;
        }
        if (!com.sydetix.plugins.xquality.code.CurlUtils.isAbsoluteUrl(curlEntity.getUrl())) {
            return null;
        }
        UrlSplitResult result = new UrlSplitResult();

        Map<String,EnvState> envMap = XAPIConfig.getInstance().getEnvs();

        if (envMap != null && envMap.size() > 0) {
            boolean matched = false;
            String url = curlEntity.getUrl();
            // The first entry whose host starts the URL, compared case-insensitively, wins.
            // That entry's length is then cut from the front of the URL. On a match, only the path
            // and environment name are set, not the host.
            for (Map.Entry<String, EnvState> entry : envMap.entrySet()) {
                EnvState envState = entry.getValue();
                String host = envState.getHost();
                if (url.toLowerCase().startsWith(host.toLowerCase())) {
                    String newPath = url.substring(host.length());
                    result.setPath(newPath);
                    result.setMatchedEnvName(entry.getKey());
                    matched = true;
                    break;
                }
            }
            if (!matched)
            {
                URIBuilder urlBuilder = new URIBuilder(url);
                urlBuilder.setPath(null);
                String host = urlBuilder.build().toString();
                String path = url.substring(host.length());
                result.setHost(host);
                result.setPath(path);
            }
        } else {
            return null;
        }
        return result;
    }

    /**
     * For an absolute URL, the host is split off as in splitUrlByEnv; a relative URL is treated
     * entirely as path. Without boot, the leading "/" is dropped, and for gateway URLs with a
     * further "/" the first segment becomes boot. Example: /svc/admin/x gives boot svc and path
     * /admin/x. A non-gateway URL gives boot "" and path admin/x.
     */
    public static UrlSplitResult splitUrl(String url, String boot) throws Exception {
        if (StringUtils.isEmpty(url)) {
            return null;
        }
        UrlSplitResult result = new UrlSplitResult();
        String path;
        if (com.sydetix.plugins.xquality.code.CurlUtils.isAbsoluteUrl(url)) {
            URIBuilder urlBuilder = new URIBuilder(url);
            urlBuilder.setPath(null);
            String host = urlBuilder.build().toString();
            path = url.substring(host.length());
            result.setHost(host);
            result.setPath(path);
        } else {
            path = url;
        }
        if (StringUtils.isEmpty(boot)) {
            boolean isGateway = com.sydetix.plugins.xquality.code.CurlUtils.isGatewayUrl(url);
            // Stripping one leading slash lets indexOf find the end of the first segment. A path
            // with no further slash keeps the whole text as path.
            if (path.startsWith("/")) {
                path = path.substring(1);
            }
            int endIndex = path.indexOf('/');
            if (isGateway && endIndex != -1) {
                String bootPart = path.substring(0, endIndex);
                String realPath = path.substring(endIndex);
                result.setBoot(bootPart);
                result.setPath(realPath);
            } else {
                result.setBoot("");
                result.setPath(path);
            }
        } else {
            splitUrlBoot(result, path, boot);
        }
        return result;
    }

    // 从 path 中拆分出 boot
    private static void splitUrlBoot(UrlSplitResult result, String path, String env) throws Exception {
        // The match is a plain substring search anywhere in the path, not a segment match.
        // Example: path /oms/admin/list with env oms gives boot oms and path /admin/list. With no
        // match, boot stays unset and the path is stored unchanged. An empty path returns early,
        // leaving any path splitUrl already set.
        if (StringUtils.isEmpty(path)){
            return;
        }
        if (path.contains(env)) {
            result.setBoot(env);
            path =  path.substring(path.indexOf(env)+env.length());
        }
        result.setPath(path);
    }

    /**
     * Decides add or update by looking up the entity's UUID in XAPICurlStorage. On success it
     * publishes "add" or "update" synchronously to ReviewChangeListener subscribers on the project
     * bus, looks up the "API列表" tool window content and shows a success message. Each failure
     * shows a message and returns false before anything is published.
     */
    public static boolean saveCurlEntity(Project project, CurlEntity curlEntity) {
        if (curlEntity == null || project == null) {
            System.out.println("[saveCurlEntity]param is null");
            logger.showInfo("保存失败, 入参错误");
            return false;
        }
        // This runs before the lookup, so both the added and the updated copy carry the current
        // display string.
        curlEntity.setMd5(toCurlForDisplay(curlEntity));
        XAPICurlStorage entityStorage = XAPICurlStorage.getInstance();
        CurlEntity existEntity = entityStorage.checkExistWithUuid(curlEntity.getUuid());
        String action = "add";
        String verb = "新增";
        if (existEntity != null) {
            action = "update";
            verb = "更新";
            boolean updated = entityStorage.updateCurlEntity(curlEntity);
            if (!updated) {
                System.out.println("[saveOrUpdateCurlEntity]updateCurlEntity failed");
                logger.showInfo("更新时发生错误");
                return false;
            }
        } else {
            boolean added = entityStorage.addCurlEntity(curlEntity);
            if (!added) {
                System.out.println("[saveOrUpdateCurlEntity]addCurlEntity failed");
                logger.showInfo("保存时发生错误");
                return false;
            }
        }

        project.getMessageBus().syncPublisher(ReviewChangeListener.topic).onChange(action);
        ApiToolWindowFactory.findContentComponent(project, "API列表");
        logger.showInfo(verb + "成功");
        return true;
    }

    /**
     * Always adds and never checks for existing UUIDs. An exception from storage is reported with
     * its message and gives false. A single "add" event is published for the whole batch. A null
     * or empty list is rejected.
     */
    public static boolean saveCurlEntityList(Project project, List<CurlEntity> curlEntityList) {
        if (CollectionUtils.isEmpty(curlEntityList) || project == null) {
            System.out.println("[saveCurlEntityList]param is null");
            logger.showInfo("批量保存失败, 入参错误");
            return false;
        }
        XAPICurlStorage entityStorage = XAPICurlStorage.getInstance();
        boolean added = false;
        try {
            added = entityStorage.addCurlEntityList(curlEntityList);
        } catch (Exception e) {
            logger.showInfo("批量保存失败, 原因:" + e.getMessage());
            return false;
        }
        if (!added) {
            System.out.println("[saveCurlEntityList]addCurlEntityList failed");
            logger.showInfo("批量保存失败");
            return false;
        }

        project.getMessageBus().syncPublisher(ReviewChangeListener.topic).onChange("add");
        ApiToolWindowFactory.findContentComponent(project, "API列表");
        logger.showInfo("批量保存成功");
        return true;
    }

    /**
     * Overwrites any UUID the entity already has. Since saveCurlEntity picks update or add by
     * UUID, a fresh random one makes the next save an add. A null entity is ignored.
     */
    public static void assignUuid(CurlEntity curlEntity) {
        if (curlEntity == null) {
            return;
        }
        curlEntity.setUuid(UUID.randomUUID().toString());
    }

    /**
     * Parses sample POST and GET JSON and repeats parseCurlJson's GET query split inline on JSON
     * that has no fence. It then renders both entities in formatted form without -v, printing each
     * and copying each to the clipboard in turn. Any Jackson error is rethrown unchecked.
     */
    private static void runDemo() {
        ObjectMapper objectMapper = new ObjectMapper();
        String postJsonString = "{ \"method\": \"POST\", \"url\": \"/admin/search/car\", \"headers\": { \"Content-Type\": \"application/json\", \"Accept\": \"application/json\" }, \"body\": { \"keyword\": \"your_keyword_here\", \"size\": 10, \"index\": 1 } }";
        CurlEntity postEntity;
        CurlEntity getEntity;
        String getJsonString = "{ \"method\": \"GET\", \"url\": \"/admin/search/getCar?p1=v1&p2=v2\", \"headers\": { \"Content-Type\": \"application/json\", \"Accept\": \"application/json\" } }";
        try {
            postEntity = objectMapper.readValue(postJsonString, CurlEntity.class);
            System.out.println("POST CurlEntity: " + objectMapper.writeValueAsString(postEntity));
            getEntity = objectMapper.readValue(getJsonString, CurlEntity.class);

            if (getEntity != null && "GET".equalsIgnoreCase(getEntity.getMethod()) && StringUtils.isNotEmpty(getEntity.getUrl())) {
                Map<String, String> getParams = new HashMap<>();
                String url = com.sydetix.plugins.xquality.code.CurlUtils.splitUrlAndParams(getEntity.getUrl(), getParams);
                System.out.println(url);
                System.out.println(getParams);
                getEntity.setUrl(url);
                getEntity.setGetParams(getParams);
            }

            System.out.println("GET CurlEntity: " + objectMapper.writeValueAsString(getEntity));

            String postEntityCurlString = buildCurlString(postEntity, true, false, false);
            System.out.println("postEntity curlString:" + postEntityCurlString);
            ClipboardUtils.copyToClipboard(postEntityCurlString);

            String getCurlString = buildCurlString(getEntity, true, false, false);
            System.out.println("getEntity curlString:" + getCurlString);
            ClipboardUtils.copyToClipboard(getCurlString);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }
}
