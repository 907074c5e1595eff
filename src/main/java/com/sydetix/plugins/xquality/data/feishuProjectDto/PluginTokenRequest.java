package com.sydetix.plugins.xquality.data.feishuProjectDto;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Body of POST open_api/authen/plugin_token (snake_case on the wire).
 */
@Data
@AllArgsConstructor
public class PluginTokenRequest {
    private String pluginId;
    private String pluginSecret;
    /** 0: plugin access token, 1: virtual plugin token. */
    private Integer type;
}
