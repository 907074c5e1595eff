/*
 * Wraps an APICurlListPanel for the given project as the entire content of a tool-window panel.
 * The constructor is private; the list panel is reached through the package-private field.
 */
package com.sydetix.plugins.xquality.ui.apitool;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.SimpleToolWindowPanel;

import org.jetbrains.annotations.NotNull;

public final class APIRequestCurlListTabWindow extends SimpleToolWindowPanel {
    private transient Project project;
    final APICurlListPanel listPanel;

    private APIRequestCurlListTabWindow(@NotNull Project project) {
        super(true, true);
        this.listPanel = new APICurlListPanel(project);
        this.setContent(listPanel);
    }

    private APICurlListPanel getListPanel() {
        return listPanel;
    }
}
