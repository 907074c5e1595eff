package com.intellij.openapi.wm;

import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;

import javax.swing.JComponent;

/**
 * Stand-in for the IntelliJ IDE's ToolWindow: one tab of the stand-in IDE's tool window area,
 * holding its contents; it is visible while its tab is the selected one.
 */
public class ToolWindow {
    private final ToolWindowManager manager;
    private final String id;
    private final ToolWindowAnchor anchor;
    private final ContentManager contentManager;
    private String title = "";

    ToolWindow(ToolWindowManager manager, String id, ToolWindowAnchor anchor, boolean canCloseContent) {
        this.manager = manager;
        this.id = id;
        this.anchor = anchor;
        this.contentManager = new ContentManager(canCloseContent);
    }

    public String getId() {
        return id;
    }

    public ToolWindowAnchor getAnchor() {
        return anchor;
    }

    public ContentManager getContentManager() {
        return contentManager;
    }

    public JComponent getComponent() {
        return contentManager.getComponent();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        manager.retitle(this);
    }

    public boolean isVisible() {
        return manager.isSelected(this);
    }

    public void show() {
        show(null);
    }

    public void show(Runnable runnable) {
        manager.select(this);
        if (runnable != null) {
            runnable.run();
        }
    }

    /** Shows the tool window, focuses its selected tab, then runs the runnable. */
    public void activate(Runnable runnable) {
        manager.select(this);
        Content selected = contentManager.getSelectedContent();
        if (selected != null) {
            selected.getComponent().requestFocusInWindow();
        }
        if (runnable != null) {
            runnable.run();
        }
    }
}
