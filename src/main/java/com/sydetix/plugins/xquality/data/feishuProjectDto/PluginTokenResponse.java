package com.sydetix.plugins.xquality.data.feishuProjectDto;

import lombok.Data;

@Data
public class PluginTokenResponse {
    private String token;
    /** Seconds the token stays valid. */
    private Integer expireTime;
}
