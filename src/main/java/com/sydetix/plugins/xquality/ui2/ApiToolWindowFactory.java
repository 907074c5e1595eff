/*
 * Registers the plugin's tool window content. When the platform asks for it, four panels, each
 * built for the project, become tabs in a fixed order. Other code can later look a tab up by
 * title, select it and bring the window forward. The lookup only finds tabs once
 * createToolWindowContent has filled the window registered under that id.
 */
package com.sydetix.plugins.xquality.ui2;

import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.Content;
import com.sydetix.plugins.xquality.ui.apitool.APIEnvironmentTabWindow;
import com.sydetix.plugins.xquality.ui.apitool.ApiListPanel;
import com.sydetix.plugins.xquality.ui.apitool.SettingsPanel;
import com.sydetix.plugins.xquality.ui.apitool.UserInfoPanel;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public final class ApiToolWindowFactory implements DumbAware, ToolWindowFactory {

    @Override
    public final void createToolWindowContent(@NotNull Project project, @NotNull ToolWindow toolWindow) {
        addTab(toolWindow, new ApiListPanel(project), "X-API");
        addTab(toolWindow, new APIEnvironmentTabWindow(project), "环境");
        addTab(toolWindow, new SettingsPanel(project), "设置");
        addTab(toolWindow, new UserInfoPanel(project), "用户");
    }

    private static void addTab(ToolWindow toolWindow, JComponent panel, String title) {
        // The false argument makes the tab not lockable; creating a content does not show it until
        // addContent below.
        Content tab = toolWindow.getContentManager().getFactory().createContent(panel, title, false);
        toolWindow.getContentManager().addContent(tab);
    }

    private static ToolWindow getToolWindow(Project project) {
        ToolWindowManager toolWindowManager = ToolWindowManager.getInstance(project);
        ToolWindow toolWindow = toolWindowManager.getToolWindow("XP-Dev-API-Tools");
        if (toolWindow == null) {
            new ApiToolWindowFactory();
            toolWindowManager.canShowNotification("XP DEV API TOOL 准备中...");
        }
        return toolWindow;
    }

    /**
     * Returns null when the window is not registered yet, holds no tabs, or has no tab with this
     * exact title. Otherwise it selects and shows the tab before returning its component, so the
     * caller gets a panel already on screen.
     */
    public static JComponent findContentComponent(Project project, String title) {
        ToolWindowManager manager = ToolWindowManager.getInstance(project);
        com.intellij.openapi.wm.ToolWindow toolWindow = manager.getToolWindow("XP-Dev-API-Tools");
        if (toolWindow == null) {
            new ApiToolWindowFactory();
            manager.canShowNotification("XP DEV API TOOL 准备中...");
        }
        if (toolWindow != null && !toolWindow.getContentManager().isEmpty()) {
            Content content = toolWindow.getContentManager().findContent(title);
            if (content == null) return null;
            toolWindow.getContentManager().setSelectedContent(content, true);
            toolWindow.show();
            return content.getComponent();
        }
        return null;
    }
}
