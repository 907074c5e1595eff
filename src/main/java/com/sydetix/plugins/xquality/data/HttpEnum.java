package com.sydetix.plugins.xquality.data;

import jdk.jfr.Description;

/**
 * Interface fields are implicitly public static final, so the template is a constant.
 */
public interface HttpEnum {
    /**
     * Enum of Protocol
     */
    @Description("请求协议")
    enum Protocol{
        HTTP, HTTPS
    }

    /**
     * Enum of HTTP Method type
     */
    @Description("请求方式")
    enum HttpMethod { GET, POST, PUT, DELETE, PATCH }

    /**
     * Template for editing as properties
     */
    String EDIT_AS_PROPERTIES_TEMPLATE = "{0}={1}";
}
