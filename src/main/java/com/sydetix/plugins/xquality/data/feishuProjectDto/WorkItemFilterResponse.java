/*
 * Reply of the work item filter: one page of items, plus errCode and errMsg.
 */
package com.sydetix.plugins.xquality.data.feishuProjectDto;

import java.util.List;

import lombok.Data;

@Data
public class WorkItemFilterResponse {
    private List<WorkItemResponse> data;
    private int errCode;
    private String errMsg;
}
