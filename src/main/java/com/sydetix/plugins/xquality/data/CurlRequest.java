package com.sydetix.plugins.xquality.data;

import lombok.Data;

/**
 * A request to send, with its row in a batch (index and count only label logs and the response).
 */
@Data
public class CurlRequest {
    private CurlEntity curlEntity;
    private Integer rowIndex;
    private Integer rowCount;
}
