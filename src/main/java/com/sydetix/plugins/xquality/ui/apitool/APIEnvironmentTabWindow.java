/*
 * Wraps an environment list table in a tool-window panel, adds a bottom divider under the table's
 * toolbar, and registers the panel with the shared auth service.
 */
package com.sydetix.plugins.xquality.ui.apitool;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.SimpleToolWindowPanel;
import com.intellij.util.ui.JBUI;
import com.sydetix.plugins.xquality.services.AuthService;

import org.jetbrains.annotations.NotNull;

/**
 * 工具栏窗口 环境管理窗口
 *
 */
public final class APIEnvironmentTabWindow extends SimpleToolWindowPanel {

    public APIEnvironmentTabWindow(@NotNull Project project) {
        super(true, true);
        // 顶部工具栏
        EnvironmentListTable editor = new EnvironmentListTable(project);
        editor.toolbar.getComponent().setBorder(JBUI.Borders.customLine(BorderColors.TOOLBAR_LINE, 0, 0, 1, 0));
        setContent(editor);
        // Registration comes last, so the service receives a panel whose content is already set.
        AuthService.getInstance().addPanel(this);
    }

}
