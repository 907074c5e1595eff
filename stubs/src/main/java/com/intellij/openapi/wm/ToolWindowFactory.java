package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

/** Stand-in for the IntelliJ IDE's ToolWindowFactory: fills a tool window registered in plugin.xml. */
public interface ToolWindowFactory {
    void createToolWindowContent(Project project, ToolWindow toolWindow);
}
