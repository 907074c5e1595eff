package com.intellij.ui.content;

import javax.swing.JComponent;

import standin.Services;

/** Stand-in for the IntelliJ IDE's ContentFactory: makes tool window tabs (an application service). */
public class ContentFactory {
    public static ContentFactory getInstance() {
        return Services.app(ContentFactory.class, ContentFactory::new);
    }

    public Content createContent(JComponent component, String displayName, boolean isLockable) {
        return new Content(component, displayName);
    }
}
