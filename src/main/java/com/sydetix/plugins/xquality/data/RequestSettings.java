/*
 * Request options: two timeouts that default to 15, redirects followed, and curl verbose output
 * off.
 */
package com.sydetix.plugins.xquality.data;

import lombok.Data;

@Data
public class RequestSettings {
    // 默认超时时间
    private int connectTimeout = 15;
    private int readTimeout = 15;

    private boolean followRedirects = true;
    private boolean addCurlVerbose = false;
}
