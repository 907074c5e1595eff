package com.intellij.openapi.ui.popup;

import com.intellij.ui.ActiveComponent;

import javax.swing.JComponent;

/**
 * Stand-in for the IntelliJ IDE's ComponentPopupBuilder: builds a {@link JBPopup} around a
 * component. A JPopupMenu always closes on Escape, on a click outside and when its window is
 * deactivated, and is neither moved nor resized by the user, so those settings need no work.
 */
public class ComponentPopupBuilder {
    private final JComponent content;
    private final JComponent preferredFocus;
    private String title;
    private ActiveComponent commandButton;
    private boolean requestFocus;
    private boolean focusable;

    ComponentPopupBuilder(JComponent content, JComponent preferredFocus) {
        this.content = content;
        this.preferredFocus = preferredFocus;
    }

    public ComponentPopupBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public ComponentPopupBuilder setFocusable(boolean focusable) {
        this.focusable = focusable;
        return this;
    }

    public ComponentPopupBuilder setRequestFocus(boolean requestFocus) {
        this.requestFocus = requestFocus;
        return this;
    }

    public ComponentPopupBuilder setCommandButton(ActiveComponent commandButton) {
        this.commandButton = commandButton;
        return this;
    }

    public ComponentPopupBuilder setResizable(boolean resizable) {
        return this;
    }

    public ComponentPopupBuilder setMovable(boolean movable) {
        return this;
    }

    public ComponentPopupBuilder setCancelKeyEnabled(boolean enabled) {
        return this;
    }

    public ComponentPopupBuilder setCancelOnClickOutside(boolean cancel) {
        return this;
    }

    public ComponentPopupBuilder setCancelOnWindowDeactivation(boolean cancel) {
        return this;
    }

    public JBPopup createPopup() {
        return new JBPopup(content, preferredFocus, title, commandButton, requestFocus, focusable);
    }
}
