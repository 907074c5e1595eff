/*
 * Holds the error part of a remote API reply. Jackson binds the JSON keys code, msg and
 * display_msg to these fields through @JsonProperty, and toString prints all three on one line.
 */
package com.sydetix.plugins.xquality.data.feishuProjectDto.common;

import com.fasterxml.jackson.annotation.JsonProperty;

public class FeishuProjectApiError {
    @JsonProperty("code")
    private int code;
    @JsonProperty("msg")
    private String msg;
    @JsonProperty("display_msg")
    private Object displayMsg;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Object getDisplayMsg() {
        return displayMsg;
    }

    public void setDisplayMsg(Object displayMsg) {
        this.displayMsg = displayMsg;
    }

    @Override
    public String toString() {
        // The label reads ApiError, not the class name, and a null msg prints as 'null' inside the
        // quotes.
        return "ApiError{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                ", displayMsg=" + displayMsg +
                '}';
    }
}
