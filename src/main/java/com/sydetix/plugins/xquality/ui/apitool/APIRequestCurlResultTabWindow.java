/*
 * Wraps an APICurlResultPanel for the given project as the entire content of a tool-window panel.
 * The constructor is private; the result panel is reached through the package-private field.
 */
package com.sydetix.plugins.xquality.ui.apitool;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.SimpleToolWindowPanel;

import org.jetbrains.annotations.NotNull;

public final class APIRequestCurlResultTabWindow extends SimpleToolWindowPanel {
    private transient Project project;
    final APICurlResultPanel resultPanel ;

    private APIRequestCurlResultTabWindow(@NotNull Project project) {
        super(true, true);
        this.resultPanel = new APICurlResultPanel(project);
        this.setContent(resultPanel);

    }

    private APICurlResultPanel getResultPanel() {
        return resultPanel;
    }
}
