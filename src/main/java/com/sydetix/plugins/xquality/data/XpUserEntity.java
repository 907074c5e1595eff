package com.sydetix.plugins.xquality.data;

import lombok.Data;

/**
 * The signed-in user with its tokens, as the sign-in service returns them and XpUserStorage keeps them.
 */
@Data
public class XpUserEntity {
    private String name;
    private String enName;
    private String avatarUrl;
    private String avatarThumb;
    private String email;
    private String mobile;
    private String accessToken;
    private String refreshToken;
    /** Seconds the access token lives, counted from obtainTokenTimestamp. */
    private int expiresIn;
    private int refreshTokenExpiresIn;
    private long obtainTokenTimestamp;
    private long lastOprTime;
    private String state;
    private String md5;
}
