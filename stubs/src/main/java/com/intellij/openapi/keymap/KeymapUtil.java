package com.intellij.openapi.keymap;

import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Stand-in for the IntelliJ IDE's KeymapUtil: moves a component's key binding to another key.
 */
public final class KeymapUtil {
    private KeymapUtil() {
    }

    /** The action bound to oldKeyStroke (if any) is bound to newKeyStroke instead. */
    public static void reassignAction(JComponent component, KeyStroke oldKeyStroke, KeyStroke newKeyStroke, int condition) {
        ActionListener action = component.getActionForKeyStroke(oldKeyStroke);
        if (action != null) {
            component.unregisterKeyboardAction(oldKeyStroke);
            component.registerKeyboardAction(action, newKeyStroke, condition);
        }
    }
}
