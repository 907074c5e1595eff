package com.sydetix.plugins.xquality.data;

import lombok.Data;

/**
 * A url cut into host, boot (service prefix) and path, or the name of the environment whose host
 * it starts with.
 */
@Data
public class UrlSplitResult {
    private String host;
    private String boot;
    private String path;
    private String matchedEnvName;
}
