package com.intellij.openapi.ui;

import javax.swing.JComponent;

/** Stand-in for the IntelliJ IDE's ValidationInfo: a dialog input error and the field it concerns. */
public class ValidationInfo {
    public final String message;
    public final JComponent component;

    public ValidationInfo(String message, JComponent component) {
        this.message = message;
        this.component = component;
    }
}
