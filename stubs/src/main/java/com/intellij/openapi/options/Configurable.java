package com.intellij.openapi.options;

import javax.swing.JComponent;

/**
 * Stand-in for the IntelliJ IDE's Configurable: a settings page; the IDE shows its component,
 * calls reset to fill it and apply to save it when it was modified.
 */
public interface Configurable {
    String getDisplayName();

    JComponent createComponent();

    boolean isModified();

    void apply();

    default void reset() {
    }

    default void disposeUIResources() {
    }
}
