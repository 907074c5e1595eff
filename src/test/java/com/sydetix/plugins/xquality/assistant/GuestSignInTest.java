package com.sydetix.plugins.xquality.assistant;

import com.sydetix.plugins.xquality.settings.XpUserStorage;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.Arrays;

import org.junit.Test;

import standin.Sample;
import standin.StandInIde;
import standin.server.SignInServer;

import static com.sydetix.plugins.xquality.assistant.SignInTest.has;
import static com.sydetix.plugins.xquality.assistant.SignInTest.userTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Sign-in not enforced: the guest signs in, the token is refreshed near its expiry, sign-out returns to the guest. */
public class GuestSignInTest {

    @Test
    public void guestSignsInTokenIsRefreshedAndSignOutReturnsToGuest() {
        SignInServer.expiresIn = 10;
        StandInIde ide = Sample.open(Sample.project());
        Container user = userTab(ide);
        Sample.waitFor("guest", () -> has(user, "姓名：访客"));
        Sample.click(user, "登录");
        Sample.waitFor("user shown", () -> has(user, "姓名：张三"));
        // no "current user" dialog for the guest who signs in
        assertTrue(Arrays.stream(Window.getWindows()).noneMatch(w -> w.isShowing() && w instanceof Dialog));

        String refresh = XpUserStorage.getInstance().getXpUser().getRefreshToken();
        String access = XpUserStorage.getInstance().getXpUser().getAccessToken();
        // the refresher looks every two minutes; 80% of the 10 s lifetime is long gone by then
        Sample.waitFor("refreshed token", 150, () -> !access.equals(XpUserStorage.getInstance().getXpUserFromDisk().getAccessToken()));
        assertEquals(1, SignInServer.RECEIVED.stream().filter(r -> r.path().equals("/feishu/auth/refreshToken")
                && r.body().contains(refresh)).count());
        assertTrue("refreshed over https", SignInServer.PLAIN.stream().noneMatch(r -> r.path().equals("/feishu/auth/refreshToken")));

        Sample.click(user, "登出");
        Sample.waitFor("guest again", () -> has(user, "姓名：访客"));
        ide.close();
    }
}
