/*
 * Turns curl command text into CurlEntity objects and adjusts request URLs. parseCurlCommands cuts
 * text into one entity per line containing "curl", holding the raw command and its "# " comment or
 * a numbered default name. fillRequestFromCurl, extractHeaders and extractBody read the method,
 * URL and query, the headers and a JSON body from one command string. Gateway helpers detect two
 * gateway host patterns and move them onto a fixed router prefix. The compiled patterns are the
 * only shared state and are never reassigned.
 */
package com.sydetix.plugins.xquality.code;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sydetix.plugins.xquality.data.CurlEntity;
import com.sydetix.plugins.xquality.data.UrlSplitResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public final class CurlUtils {

    /**
     * Group 2 runs from the colon to the next quote, so -H 'Authorization: Bearer token123' yields
     * "Authorization" and " Bearer token123", with the leading space kept.
     */
    private static Pattern headerPattern = Pattern.compile("(?:-H|--header)\\s+['\\\"]([^'\\\"\\s]+):([^'\\\"]+)['\\\"]", Pattern.CASE_INSENSITIVE);
    private static Pattern methodPattern = Pattern.compile("['\\\"]?(POST|GET|PUT|DELETE|PATCH)['\\\"]?\\s+['\\\"]([^'\\\"]+)['\\\"]", Pattern.CASE_INSENSITIVE);
    /**
     * DOTALL with a greedy (.*) lets the body span lines and end at the last quote in the text;
     * --data-raw is not recognised.
     */
    private static Pattern bodyPattern = Pattern.compile("(?:-d|--data)\\s+['\\\"]+(.*)['\\\"]+", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static Pattern loganGatewayPattern = Pattern.compile("(logan-gateway[^/]+)/([^/]+)", Pattern.CASE_INSENSITIVE);
    //apisix-internal-gateway-test
    private static Pattern apisixGatewayPattern = Pattern.compile("(apisix-internal-gateway-test[^/]+)/([^/]+)", Pattern.CASE_INSENSITIVE);
    private static Pattern curlPattern = Pattern.compile("(curl.*)", Pattern.CASE_INSENSITIVE);
    private static Pattern commentPattern = Pattern.compile("#\\s(.*)", Pattern.CASE_INSENSITIVE);

    /**
     * The fence lines hold no "curl", so this sample yields six entities, each named by its
     * trailing comment.
     */
    private static void runSampleParse() {
        String resp = "```bash \n" +
                "curl -G 'http://example.com/admin/carConfig/config/batch/status/query?batchId=12345' -H 'Authorization: Bearer token123' -H 'Content-Type: application/json' # 测试正常的批次编号 \n" +
                "curl -G 'http://example.com/admin/carConfig/config/batch/status/query?batchId=' -H 'Authorization: Bearer token123' -H 'Content-Type: application/json' # 测试空的批次编号 \n" +
                "curl -G 'http://example.com/admin/carConfig/config/batch/status/query?batchId=invalid123' -H 'Authorization: Bearer token123' -H 'Content-Type: application/json' # 测试无效的批次编号 \n" +
                "curl -G 'http://example.com/admin/carConfig/config/batch/status/query?batchId=67890' -H 'Authorization: Bearer token456' -H 'Content-Type: application/json' # 测试不同的授权token \n" +
                "curl -G 'http://example.com/admin/carConfig/config/batch/status/query?batchId=11111' -H 'Authorization: Bearer token123' -H 'Content-Type: application/x-www-form-urlencoded' # 测试不同的Content-Type \n" +
                "curl -G 'http://example.com/admin/carConfig/config/batch/status/query?batchId=99999' -H 'Authorization: Bearer token789' -H 'Content-Type: application/json' # 测试又一批次编号 \n" +
                "``` ";

        List<CurlEntity> entityList = CurlUtils.parseCurlCommands(resp);
        for (CurlEntity curlEntity : entityList) {


        }

    }

    /**
     * Only the exact lowercase "<html>" counts, so "<HTML>" or "<html lang=...>" gives false, as
     * do null and empty input.
     */
    public static boolean isHtml(String content) {
        String keyword = "<html>";
        if(StringUtils.isNotEmpty(content)) {
            return content.trim().contains(keyword);
        }
        return false;
    }

    public static String toGatewayUrl(String path){
        return "internal-router.example/"+path;
    }

    public static Map<String, String> extractHeaders(String curlCommand) {

        Matcher matcher = headerPattern.matcher(curlCommand);
        Map<String, String> headers = new HashMap<>();
        while (matcher.find()) {
            headers.put(matcher.group(1), matcher.group(2));
        }
        return headers;
    }

    /**
     * Only the first method match is used. Query pairs without a value ("batchId=") are skipped,
     * "a=b=c" keeps only "b", and nothing is URL-decoded. getParams is filled in place and
     * attached to entity only when a query exists.
     */
    public static void fillRequestFromCurl(String curlCommand, Map<String, String> getParams, CurlEntity entity) {
        Matcher methodMatcher = methodPattern.matcher(curlCommand);
        if (methodMatcher.find()) {
            entity.setMethod(methodMatcher.group(1));
            // Only the text between the first and second "?" becomes the query: h/p?a=1?b=2 keeps
            // a=1 and drops b=2.
            String[] parts = methodMatcher.group(2).split("\\?");
            String urlWithParams = parts[0];
            entity.setUrl(urlWithParams);

            try {
                // This is the services-package CurlUtils, not this class; if it throws, method and
                // url are already set and boot and uri are left untouched.
                UrlSplitResult urlSplitResult = com.sydetix.plugins.xquality.services.CurlUtils.splitUrl(urlWithParams, "");
                if (urlSplitResult != null) {
                    entity.setBoot(urlSplitResult.getBoot());
                    entity.setUri(urlSplitResult.getPath());
                }
            } catch (Exception e) {
                System.out.println("[extractMethodAndUrlAndParams]Error when split url: " + (urlWithParams));
                e.printStackTrace();
            }

            // For ?batchId=12345&x= only batchId=12345 is stored; repeated keys keep the last
            // value, and a bare trailing "?" leaves getParams off the entity.
            String paramsString = parts.length > 1 ? parts[1] : "";
            if (!paramsString.isEmpty()) {
                for (String param : paramsString.split("&")) {
                    String[] keyValue = param.split("=");
                    if (keyValue.length > 1) {
                        getParams.put(keyValue[0], keyValue[1]);
                    }
                }
                entity.setGetParams(getParams);
            }
        } else {
            System.out.println("[extractMethodAndUrlAndParams]No match found");
        }
    }

    /**
     * Same query parsing without an entity: "/p?a=1&b" returns "/p" and adds only a=1.
     */
    public static String splitUrlAndParams(String urlWithParams, Map<String, String> getParams) {
        String[] parts = urlWithParams.split("\\?");
        String url = parts[0];
        String paramsString = parts.length > 1 ? parts[1] : "";
        if (!paramsString.isEmpty()) {
            for (String param : paramsString.split("&")) {
                String[] keyValue = param.split("=");
                if (keyValue.length > 1) {
                    getParams.put(keyValue[0], keyValue[1]);
                }
            }
        }
        return url;
    }

    public static JsonNode extractBody(String curlCommand) {
        Matcher matcher = bodyPattern.matcher(curlCommand);
        if (matcher.find()) {
            String body = matcher.group(1);
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                // Text Jackson cannot parse, such as a form body a=1&b=2, is logged and returned
                // as null, the same result as having no body.
                return objectMapper.readTree(body);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else {
            System.out.println("[extractBody]No match found");
            return null;
        }
    }

    public static String extractComment(String curlCommand) {
        Matcher matcher = commentPattern.matcher(curlCommand);
        String comment = "";
        if (matcher.find()) {
            comment = matcher.group(1);
        }
        return comment;
    }

    public static String rewriteGatewayUrl(String url) {
        Matcher matcher = loganGatewayPattern.matcher(url);
        if (matcher.find()) {
            String newGateway = "internal-router.example/" + matcher.group(2);
            String originalText = matcher.group(0);
            return url.replace(originalText, newGateway);
        }

        matcher = apisixGatewayPattern.matcher(url);
        if (matcher.find()) {
            String newGateway = "internal-router.example/" + matcher.group(2);
            String originalText = matcher.group(0);
            return url.replace(originalText, newGateway);
        }
        return url;
    }

    public static List<CurlEntity> parseCurlCommands(String resp) {
        List<CurlEntity> result = new ArrayList<>();

        Matcher matcher = curlPattern.matcher(resp);
        int index = 0;
        while (matcher.find()) {
            // index counts every match, so default names follow position in the text: an
            // uncommented third command gets the default name with 3 appended.
            index ++;
            // The dot stops at a line break, so a match runs from "curl" anywhere in a line to
            // that line's end. Earlier text on the line is dropped, and a backslash-continued
            // command keeps only its first line.
            String curl = matcher.group(1);
            if(StringUtils.isEmpty(curl)) {
                System.out.println("遍历中, 序号为:" + index + ", 没有找到curl的命令");
                continue;
            }
            Matcher commentMatcher = commentPattern.matcher(curl);
            String comment;
            if(commentMatcher.find()) {
                comment = commentMatcher.group(1);
            } else {
                comment = "默认case名" + index;
            }
            CurlEntity entity = new CurlEntity();
            entity.setCurlCommandStr(curl);
            entity.setComment(comment);
            result.add(entity);
        }

        return result;
    }

    public static String joinUrl(String boot, String uri){
        if(isAbsoluteUrl(uri))
            return uri;
        if(boot.endsWith("/"))
            boot = boot.substring(0, boot.length() -1);
        if(uri.startsWith("/"))
            uri = uri.substring(1 );
        return boot + "/" + uri;
    }

    public static boolean isAbsoluteUrl(String url) {
        // The check is case-sensitive, and "http" already covers "https", so any string starting
        // with those four letters counts.
        if(url.startsWith("http") || url.startsWith("https")){
            return true;
        }
        return false;
    }

    public static boolean isGatewayUrl(String url){
        if(StringUtils.isEmpty(url)){
            return false;
        }
        if(!url.contains("logan-gateway") && !url.contains("apisix-internal-gateway-test")){
            return false;
        }
        return true;
    }

    /**
     * A missing method, url or headers key makes get return null and the call throw inside the
     * try, so the result is null. Header values pass through asText, and an absent body leaves
     * body null.
     */
    private static CurlEntity parseEntityFromJson(String json) {
        json = stripCodeFence(json);
        System.out.println("[test_readValue]before parse to obj:" + json);
        ObjectMapper objectMapper = new ObjectMapper();
        CurlEntity entity;
        try {
            JsonNode jsonNode = objectMapper.readTree(json);
            entity = new CurlEntity();
            entity.setMethod(jsonNode.get("method").asText());
            entity.setUrl(jsonNode.get("url").asText());
            JsonNode headersNode = jsonNode.get("headers");
            entity.setHeaders(new HashMap<>());
            Iterator<Map.Entry<String, JsonNode>> fields = headersNode.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                entity.getHeaders().put(field.getKey(), field.getValue().asText());
            }
            entity.setBody(jsonNode.get("body"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        System.out.println("[test_readValue]after parse to obj:" + entity);
        return entity;
    }

    public static String stripCodeFence(String json) {
        // Without MULTILINE, ^ and $ anchor the whole input, so only a json or bash fence at the
        // very start is removed. The closing fence goes only if nothing but a final line break
        // follows it.
        json = json.replaceFirst("^```(?:json|bash)\\s*","");
        json = json.replaceAll("\\s*```$","");
        return json;
    }

    public static String appendSuiteSuffix(String baseName) {
        return baseName + "用例集";
    }
}
