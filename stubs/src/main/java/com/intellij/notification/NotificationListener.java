package com.intellij.notification;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URISyntaxException;

import javax.swing.event.HyperlinkEvent;

/** Stand-in for the IntelliJ IDE's NotificationListener: handles a click on a link in a notification. */
public interface NotificationListener {
    /** Opens a clicked link's URL in the browser. */
    NotificationListener URL_OPENING_LISTENER = (notification, event) -> {
        if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED && event.getURL() != null) {
            try {
                Desktop.getDesktop().browse(event.getURL().toURI());
            } catch (IOException | URISyntaxException e) {
                throw new IllegalStateException(e);
            }
        }
    };

    void hyperlinkUpdate(Notification notification, HyperlinkEvent event);
}
