package com.intellij.ui;

import javax.swing.JComponent;

/** Stand-in for the IntelliJ IDE's ActiveComponent: a component that a popup shows and (de)activates. */
public interface ActiveComponent {
    void setActive(boolean active);

    JComponent getComponent();
}
