/*
 * Start and end bounds of a time span.
 */
package com.sydetix.plugins.xquality.data.feishuProjectDto.common;

import lombok.Data;

@Data
public class TimeInterval {
    /**
     * Boxed Long, so either bound can be null when absent.
     */
    private Long start;
    private Long end;
}
