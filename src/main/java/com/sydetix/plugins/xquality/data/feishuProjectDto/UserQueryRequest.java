package com.sydetix.plugins.xquality.data.feishuProjectDto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Body of POST open_api/user/query: users by out id, email or user key.
 */
@Data
@AllArgsConstructor
public class UserQueryRequest {
    private List<String> outIds;
    private List<String> emails;
    private List<String> userKeys;
    private String tenantKey;
}
