package com.intellij.ui.popup;

import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupListener;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;

/**
 * Stand-in for the IntelliJ IDE's PopupState: remembers when the last popup shown through it was
 * closed, so that the click that closed it does not reopen it at once.
 */
public final class PopupState<T> {
    private volatile long hiddenAt;

    public static PopupState<JBPopup> forPopup() {
        return new PopupState<>();
    }

    public void prepareToShow(T popup) {
        ((JBPopup) popup).addListener(new JBPopupListener() {
            @Override
            public void onClosed(LightweightWindowEvent event) {
                hiddenAt = System.currentTimeMillis();
            }
        });
    }

    public boolean isRecentlyHidden() {
        return System.currentTimeMillis() - hiddenAt < 250;
    }
}
