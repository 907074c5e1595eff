/*
 * Plain work-item record from the remote API, with getters, setters, equals and toString generated
 * by Lombok @Data.
 */
package com.sydetix.plugins.xquality.data.feishuProjectDto;

import lombok.Data;

@Data
public class WorkItemResponse {
    private String projectKey;
    private String workItemTypeKey;
    private String name;
    private String pattern;
    private String createdBy;
    /**
     * Primitive long, so a missing timestamp stays 0 rather than null.
     */
    private long updatedAt;
    private long createdAt;
    private String id;
}
