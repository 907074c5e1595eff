/*
 * Defines an IDE action that, when performed, opens the settings dialog for the event's project,
 * selecting the page whose display name is passed to ShowSettingsUtil.
 */
package com.sydetix.plugins.xquality.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.sydetix.plugins.xquality.code.Icons;

import org.jetbrains.annotations.NotNull;

public final class PromptsManageAction extends BaseAction {

    public PromptsManageAction() {
        super("设置AI提示语", "设置常用AI提示语", Icons.prompts);
    }

    @Override
    public final void actionPerformed(@NotNull AnActionEvent e) {
        ShowSettingsUtil.getInstance().showSettingsDialog(e.getProject(), "XP Dev Assistant");
    }
}
