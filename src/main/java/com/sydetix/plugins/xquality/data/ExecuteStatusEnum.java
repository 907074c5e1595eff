/*
 * Enumerates three execution states, each carrying a fixed numeric code from 0 to 2 and a display
 * description.
 */
package com.sydetix.plugins.xquality.data;

public enum ExecuteStatusEnum {
    TODO(0, "待执行"),
    SUCCESS(1, "执行成功"),
    FAIL(2, "执行失败");

    private final Integer code;
    private final String desc;

    public final Integer getCode() {
        return this.code;
    }

    public final String getDesc() {
        return this.desc;
    }

    private ExecuteStatusEnum(Integer code, String desc) {
        this.code = code;
        this.desc = desc;
    }
}
