/*
 * Keeps the signed-in user in a static field shared by all callers, backed by local storage and
 * tied to an MD5 signature over the user's state and last-operation time. Writes go through
 * setCurrentUser, which stamps the time, re-signs and persists. Reads go through loadCurrentUser,
 * which drops a stored user whose signature no longer matches. isSessionValid combines these: it
 * starts the token refresh task on its first call, accepts a session (logging in as guest if
 * needed) when auth is off, and otherwise rejects guests and users idle for more than five days.
 */
package com.sydetix.plugins.xquality.code;

import com.sydetix.plugins.xquality.data.XpUserEntity;
import com.sydetix.plugins.xquality.services.AuthService;
import com.sydetix.plugins.xquality.services.TokenRefresher;
import com.sydetix.plugins.xquality.settings.XpUserStorage;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

public class XpUserSession {

    private static XpUserEntity currentUser = null;
    private String md5Cache;


    private static boolean initialized = false;

    public static boolean isSessionValid() {
        // The class lock makes the refresh task start at most once even when several threads call
        // this together.
        if (!initialized) {
            synchronized (XpUserSession.class) {
                if (!initialized) {
                    TokenRefresher.startRefreshTask();
                }
                initialized = true;
            }
        }

        // With auth off every session is valid; a guest is created only if no user is loaded yet.
        if(!AuthService.isAuthEnabled()){
            if(Objects.isNull(currentUser)){
                loginAsGuest();
            }
            return true;
        }

        // Null means no user was in memory; this call may have just pulled one from storage into
        // memory, and isGuest below then sees it.
        XpUserEntity xpUserEntity = loadCurrentUser();
        if(Objects.isNull(xpUserEntity)) {
            XpUserEntity xpUser=null;
            if((xpUser = XpUserStorage.getInstance().getXpUser()) == null)
                return false;
            // This branch re-reads storage and checks the stored signature against one recomputed
            // from its state and time; it does not apply the five-day limit.
            if(!computeSignature(xpUser.getState(),xpUser.getLastOprTime()).equals(xpUser.getMd5()))
                return false;
            if(isGuest()) {
                AuthService.getInstance().clearUser();
                return false;
            }
            return true;
        }

        if(isGuest()) {
            AuthService.getInstance().clearUser();
            return false;
        }
        long currentTime = System.currentTimeMillis();
        // 1000*60*60*24*5 = 432,000,000 ms, which still fits in an int.
        if((currentTime - xpUserEntity.getLastOprTime()) > (1000 * 60 * 60 * 24 * 5)) {
            return false;
        }
        return true;
    }

    public static void loginAsGuest() {
        XpUserEntity xpUserEntity = new XpUserEntity();
        xpUserEntity.setName("访客");
        xpUserEntity.setEnName("guest");
        setCurrentUser(xpUserEntity);
    }

    public static boolean isGuest(){
        // No user at all also counts as guest, as does any user carrying the display name that
        // loginAsGuest assigns.
        if(Objects.isNull(currentUser) || "访客".equals(currentUser.getName())){
            return true;
        }
        return false;
    }

    /**
     * 先从内存获取用户；内存中没有时从本地存储加载（签名不符的不加载），此时返回null
     */
    public static XpUserEntity loadCurrentUser() {
        // A load from storage fills currentUser for later calls, yet this call still returns null,
        // which sends isSessionValid into its storage-checking branch.
        if(Objects.isNull(currentUser)) {
            currentUser = XpUserStorage.getInstance().getXpUser();
            if(Objects.nonNull(currentUser) && !computeSignature(currentUser.getState(),currentUser.getLastOprTime()).equals(currentUser.getMd5()))
                currentUser = null;
            System.out.println("getXpUser from local:" + currentUser);
        } else {
            return currentUser;
        }
        return null;
    }

    public static synchronized void setCurrentUser(XpUserEntity xpUserEntity) {
        // Null acts as logout, clearing both the in-memory user and the stored copy.
        if(Objects.isNull(xpUserEntity)){
            currentUser = null;
            XpUserStorage.getInstance().clearXpUser();;
            return;
        }
        // The time is set before signing because it is part of the signed input; changing state or
        // time afterwards without re-signing makes loadCurrentUser reject the stored record.
        xpUserEntity.setLastOprTime(System.currentTimeMillis());
        xpUserEntity.setMd5(computeSignature(xpUserEntity.getState(), xpUserEntity.getLastOprTime()));
        currentUser = xpUserEntity;
        System.out.println("setXpUser:" + xpUserEntity.toString());
        XpUserStorage.getInstance().saveXpUser(xpUserEntity);;
    }

    private static void refreshCurrentUser() {;
        XpUserEntity xpUserEntity = null;
        // Only a user already in memory is set again, which restamps its time and so restarts the
        // five-day window.
        if(Objects.nonNull(xpUserEntity = loadCurrentUser())) {
            setCurrentUser(xpUserEntity);
        }

    }

    private static String computeSignature(String state, Long lastOprTime){
        return computeMd5("XpUser" + state + lastOprTime);
    }

    private static String computeMd5(String input)  {
        try {
            // 创建MessageDigest实例
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // 计算摘要
            byte[] inputBytes = input.getBytes();
            byte[] hashBytes = digest.digest(inputBytes);
            // 将字节数组转换为十六进制字符串
            StringBuilder hexString = new StringBuilder();
            for (byte b : hashBytes) {
                String hex = Integer.toHexString(0xff & b);
                // Pads one-digit values; for example byte 0x0a gives "a", then "0a", so the digest
                // always becomes 32 hex characters.
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
            // 返回十六进制字符串
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

    }
}
