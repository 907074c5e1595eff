/*
 * User record from the remote API with Lombok-generated accessors; name nests the localized forms
 * of the user's name.
 */
package com.sydetix.plugins.xquality.data.feishuProjectDto.common;

import lombok.Data;

@Data
public class FeishuProjectUser {
    private String username;
    private String email;
    private String avatarUrl;
    private String nameEn;
    private String outId;
    private String status;
    /**
     * Primitive int, so an absent userId reads as 0.
     */
    private int userId;
    private String userKey;
    private String nameCn;
    private FeishuProjectUserName name;
}
