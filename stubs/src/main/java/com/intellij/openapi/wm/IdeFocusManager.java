package com.intellij.openapi.wm;

import java.awt.Component;

/** Stand-in for the IntelliJ IDE's IdeFocusManager: moves the keyboard focus. */
public class IdeFocusManager {
    private static final IdeFocusManager GLOBAL = new IdeFocusManager();

    public static IdeFocusManager getGlobalInstance() {
        return GLOBAL;
    }

    public void requestFocus(Component component, boolean forced) {
        if (forced) {
            component.requestFocus();
        } else {
            component.requestFocusInWindow();
        }
    }
}
