package com.intellij.openapi.ui.popup;

/** Stand-in for the IntelliJ IDE's LightweightWindowEvent: names the popup a listener is told about. */
public class LightweightWindowEvent {
    private final JBPopup popup;

    public LightweightWindowEvent(JBPopup popup) {
        this.popup = popup;
    }

    public JBPopup asPopup() {
        return popup;
    }
}
