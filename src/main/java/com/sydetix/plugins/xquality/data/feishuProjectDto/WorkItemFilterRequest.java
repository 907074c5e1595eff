package com.sydetix.plugins.xquality.data.feishuProjectDto;

import com.sydetix.plugins.xquality.data.feishuProjectDto.common.TimeInterval;

import java.util.List;

import lombok.Data;

/**
 * Body of POST open_api/{project_key}/work_item/filter: work items of the given types whose name
 * contains workItemName, one page.
 */
@Data
public class WorkItemFilterRequest {
    private String workItemName;
    private List<String> workItemTypeKeys;
    private int pageNum;
    private int pageSize;
    private TimeInterval updatedAt;

    public WorkItemFilterRequest(String workItemName, List<String> workItemTypeKeys, int pageNum, int pageSize) {
        this.workItemName = workItemName;
        this.workItemTypeKeys = workItemTypeKeys;
        this.pageNum = pageNum;
        this.pageSize = pageSize;
    }
}
