/*
 * Localized display name; @JsonProperty maps the JSON keys zh_cn, en_us and default onto these
 * fields.
 */
package com.sydetix.plugins.xquality.data.feishuProjectDto.common;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class FeishuProjectUserName {
    @JsonProperty("zh_cn")
    private String zhCn;

    @JsonProperty("en_us")
    private String enUs;

    /**
     * default is a Java keyword, so the field needs another name.
     */
    @JsonProperty("default")
    private String defaultValue;
}
