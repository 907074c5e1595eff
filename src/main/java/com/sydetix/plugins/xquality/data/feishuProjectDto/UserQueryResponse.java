/*
 * Reply of the user query: the matched users in data, with errCode and errMsg giving the call's
 * status.
 */
package com.sydetix.plugins.xquality.data.feishuProjectDto;

import com.sydetix.plugins.xquality.data.feishuProjectDto.common.FeishuProjectUser;

import java.util.List;

import lombok.Data;

@Data
public class UserQueryResponse {
    private List<FeishuProjectUser> data;
    private int errCode;
    private String errMsg;
}
