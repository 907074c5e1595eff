/*
 * Maps a JSON reply holding nested output and usage objects plus a request id; @JsonProperty binds
 * the snake_case JSON names to camelCase fields.
 */
package com.sydetix.plugins.xquality.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.Data;

@Data
public class DashScopeRespond  implements Serializable {
    private OutputData output;
    private UsageData usage;
    @JsonProperty("request_id")
    private String requestId;

    /**
     * Nested classes are static so Jackson can build them without an outer instance.
     */
    @Data
    public static class OutputData {
        @JsonProperty("finish_reason")
        private String finishReason;
        private String text;
    }

    @Data
    public static class UsageData {
        /**
         * The token counts are primitive ints, so any count missing from the JSON reads as 0.
         */
        @JsonProperty("input_tokens")
        private int inputTokens;
        @JsonProperty("output_tokens")
        private int outputTokens;
        @JsonProperty("total_tokens")
        private int totalTokens;
    }
}
