package com.intellij.openapi.ui.popup;

/** Stand-in for the IntelliJ IDE's JBPopupListener: told when a popup is shown and closed. */
public interface JBPopupListener {
    default void beforeShown(LightweightWindowEvent event) {
    }

    default void onClosed(LightweightWindowEvent event) {
    }
}
