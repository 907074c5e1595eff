/*
 * Shows the signed-in user's details, or a sign-in prompt, and rebuilds itself when told the state
 * has changed. The constructor registers the panel with AuthService and then draws the current
 * session's state. onSignIn and onSignOut each replace the whole content through showRows. The
 * sign-out button either clears the user or falls back to a guest session, depending on whether
 * sign-in is enforced.
 */
package com.sydetix.plugins.xquality.ui.apitool;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.SimpleToolWindowPanel;
import com.intellij.util.ui.JBUI;
import com.sydetix.plugins.xquality.code.XpUserSession;
import com.sydetix.plugins.xquality.data.XpUserEntity;
import com.sydetix.plugins.xquality.services.AuthService;
import com.sydetix.plugins.xquality.settings.XpUserStorage;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The "用户" tab: a sign-in prompt while nobody is signed in, otherwise the user with a sign-out
 * button. AuthService calls onSignIn / onSignOut when the state changes.
 */
public class UserInfoPanel extends SimpleToolWindowPanel {
    public UserInfoPanel(Project project) {
        super(true, true);
        AuthService.getInstance().addPanel(this);
        if (XpUserSession.isSessionValid()) {
            onSignIn();
        } else {
            onSignOut();
        }
    }

    public final void onSignIn() {
        XpUserEntity user = XpUserStorage.getInstance().getXpUser();
        // One column with any number of rows, spaced 6 pixels apart.
        JPanel rows = new JPanel(new GridLayout(0, 1, 0, 6));
        rows.add(new JLabel("姓名：" + user.getName()));
        rows.add(new JLabel("英文名：" + user.getEnName()));
        rows.add(new JLabel("邮箱：" + user.getEmail()));
        rows.add(new JLabel("手机：" + user.getMobile()));
        // A guest signs in for real; a signed-in user signs out.
        if (XpUserSession.isGuest()) {
            rows.add(signInButton());
        } else {
            JButton signOut = new JButton("登出");
            signOut.addActionListener(e -> signOut());
            rows.add(signOut);
        }
        showRows(rows);
    }

    public final void onSignOut() {
        JPanel rows = new JPanel(new GridLayout(0, 1, 0, 6));
        rows.add(new JLabel("同学你还未登录，请点击下方按钮登录"));
        rows.add(signInButton());
        showRows(rows);
    }

    private JButton signInButton() {
        JButton signIn = new JButton("登录");
        signIn.addActionListener(e -> AuthService.getInstance().login());
        return signIn;
    }

    /**
     * With sign-in enforced the user is cleared; otherwise the guest takes over.
     */
    private static void signOut() {
        if (AuthService.isAuthEnabled()) {
            AuthService.clearUser();
            AuthService.getInstance().notifyAfterSignOut();
        } else {
            // When sign-in is not enforced, signing out leaves a guest session and announces it as
            // a sign-in, so the panel shows the guest with a sign-in button.
            XpUserSession.loginAsGuest();
            AuthService.getInstance().notifyAfterSignIn();
        }
    }

    private void showRows(JPanel rows) {
        JPanel content = new JPanel(new BorderLayout());
        content.setBorder(JBUI.Borders.empty(10));
        content.add(rows, BorderLayout.NORTH);
        setContent(content);
        // Content is swapped on a panel that is already shown, so revalidate and repaint lay out
        // and display the new rows at once.
        revalidate();
        repaint();
    }
}
