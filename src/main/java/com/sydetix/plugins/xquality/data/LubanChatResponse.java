package com.sydetix.plugins.xquality.data;

import lombok.Data;

@Data
public class LubanChatResponse {

    // 主要回答内容
    private String content;
    //停止原因
    private String finishReason;
    //请求ID
    private String requestId;
    //令牌使用统计
    //inputTokens: 输入的提示词消耗的令牌数
    //outputTokens: 生成回答使用的令牌数
    //totalTokens: 此次请求总共消耗的令牌数
    private Usage usage;


    /**
     * Non-static inner class, so a Usage can only be created with an enclosing LubanChatResponse
     * instance.
     */
    @Data
    public class Usage {
        private int inputTokens;
        private int outputTokens;
        private int totalTokens;
    }
}
