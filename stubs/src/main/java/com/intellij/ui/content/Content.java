package com.intellij.ui.content;

import javax.swing.JComponent;

/** Stand-in for the IntelliJ IDE's Content: one tab of a tool window, a named component. */
public class Content {
    ContentManager manager;
    private JComponent component;
    private final String displayName;
    private boolean pinned;
    private boolean closeable;
    private String helpId;

    Content(JComponent component, String displayName) {
        this.component = component;
        this.displayName = displayName;
    }

    public JComponent getComponent() {
        return component;
    }

    /** Puts another component into this tab. */
    public void setComponent(JComponent component) {
        this.component = component;
        if (manager != null) {
            manager.replaced(this);
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    public ContentManager getManager() {
        return manager;
    }

    /** A pinned tab keeps its component: the hierarchy views open a new tab instead of reusing it. */
    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public boolean isCloseable() {
        return closeable;
    }

    public void setCloseable(boolean closeable) {
        this.closeable = closeable;
    }

    public String getHelpId() {
        return helpId;
    }

    public void setHelpId(String helpId) {
        this.helpId = helpId;
    }
}
