package com.sydetix.plugins.xquality.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.intellij.util.xmlb.Converter;
import com.intellij.util.xmlb.annotations.OptionTag;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/**
 * One HTTP request as a curl command describes it. Read from the JSON the model returns
 * (method, url, headers, body, comment), so unknown fields are skipped.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class CurlEntity {
    private String uuid;
    private String md5;
    /** The service (boot) name the path is routed through; see CurlUtils.splitUrl. */
    private String boot;
    private String method;
    private String url;
    /** The url's path without host and boot. */
    private String uri;
    private Map<String, String> headers = new HashMap<>();
    /** Query parameters, kept apart from the url. */
    private Map<String, String> getParams;
    /** Stored in the settings as its JSON text. */
    @OptionTag(converter = JsonNodeConverter.class)
    private JsonNode body;
    /** The case name, the text after "# " in the command. */
    private String comment;
    private String curlCommandStr;

    public static class JsonNodeConverter extends Converter<JsonNode> {
        @Override
        public JsonNode fromString(String value) {
            try {
                return new ObjectMapper().readTree(value);
            } catch (JsonProcessingException e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public String toString(JsonNode value) {
            return value.toString();
        }
    }
}
