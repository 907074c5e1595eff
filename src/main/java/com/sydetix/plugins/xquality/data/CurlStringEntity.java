/*
 * Mutable record of a stored request command with identifiers, method, URL, comment, and creation
 * and update dates kept as strings.
 */
package com.sydetix.plugins.xquality.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * Unknown JSON properties are ignored when Jackson reads it.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class CurlStringEntity {
    private String uuid;
    private String md5;
    private String boot;
    private String method;
    private String url;
    private String curlCommandStr;
    private String comment;
    private String createDate;
    private String updateDate;
}
