/*
 * Mutable record of a response: elapsed cost, body, content type, code, error message and trace,
 * plus a row index.
 */
package com.sydetix.plugins.xquality.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * Jackson skips unknown JSON properties when reading it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class CurlResponse {
    private Long costTime;
    private String responseBody;
    private String errorMsg;
    private String errorStackTrace;
    private String contentType;
    private Integer code;
    private Integer rowIndex;
}
