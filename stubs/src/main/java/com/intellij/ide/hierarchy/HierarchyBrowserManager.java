package com.intellij.ide.hierarchy;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindowId;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.ContentManager;
import standin.Services;

/**
 * Stand-in for the IntelliJ IDE's HierarchyBrowserManager: the Hierarchy tool window's tabs.
 */
public final class HierarchyBrowserManager {
    /**
     * Only the project is kept here, unlike the IDE's manager, which also saves view settings such
     * as sorting and scope.
     */
    private final Project project;

    private HierarchyBrowserManager(Project project) {
        this.project = project;
    }

    public static HierarchyBrowserManager getInstance(Project project) {
        return Services.project(project, HierarchyBrowserManager.class, () -> new HierarchyBrowserManager(project));
    }

    public ContentManager getContentManager() {
        return ToolWindowManager.getInstance(project).getToolWindow(ToolWindowId.HIERARCHY).getContentManager();
    }
}
