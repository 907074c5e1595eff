package com.sydetix.plugins.xquality.ui2;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.util.IconLoader;
import com.sydetix.plugins.xquality.services.AuthService;

import org.jetbrains.annotations.NotNull;

/**
 * The chat toolbar's "用户" button: signs in through the browser, or offers sign-out when signed in.
 */
public final class SignInAction extends DumbAwareAction {
    public SignInAction() {
        super("用户", "登录/登出", IconLoader.getIcon("/icons/user.svg"));
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        AuthService.getInstance().login();
    }
}
