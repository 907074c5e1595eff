/*
 * Static singleton here; the IDE serves it as an application service.
 */
package com.intellij.openapi.ui.popup;

import javax.swing.JComponent;
import javax.swing.JList;

/** Stand-in for the IntelliJ IDE's JBPopupFactory: hands out the popup builders. */
public class JBPopupFactory {
    private static final JBPopupFactory INSTANCE = new JBPopupFactory();

    public static JBPopupFactory getInstance() {
        return INSTANCE;
    }

    public <T> PopupChooserBuilder<T> createListPopupBuilder(JList<T> list) {
        return new PopupChooserBuilder<>(list);
    }

    public ComponentPopupBuilder createComponentPopupBuilder(JComponent content, JComponent preferredFocus) {
        return new ComponentPopupBuilder(content, preferredFocus);
    }
}
