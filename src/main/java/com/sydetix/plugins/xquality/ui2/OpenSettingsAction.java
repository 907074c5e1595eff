/*
 * Toolbar action that opens the IDE settings dialog at the page whose name it passes.
 */
package com.sydetix.plugins.xquality.ui2;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.util.IconLoader;

import org.jetbrains.annotations.NotNull;

/**
 * Toolbar button that opens the plug-in's settings page.
 */
public final class OpenSettingsAction extends DumbAwareAction {
    public OpenSettingsAction() {
        super("设置", "打开开发助手设置", IconLoader.getIcon("/icons/settings.svg"));
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        // The name has to match the display name the settings page is registered under, or no page
        // is selected.
        ShowSettingsUtil.getInstance().showSettingsDialog(e.getProject(), "XP Dev Assistant");
    }
}
