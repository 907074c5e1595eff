package com.intellij.openapi.actionSystem;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the IntelliJ IDE's ActionToolbar: a row (or column) of buttons for a group's
 * actions, run with the data context of the target component.
 */
public interface ActionToolbar {
    @NotNull
    JComponent getComponent();

    void setTargetComponent(JComponent component);

    void updateActionsImmediately();
}
