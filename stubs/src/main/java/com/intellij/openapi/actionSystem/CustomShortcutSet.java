package com.intellij.openapi.actionSystem;

import javax.swing.KeyStroke;

/**
 * Stand-in for the IntelliJ IDE's CustomShortcutSet: the key strokes bound to an action.
 */
public final class CustomShortcutSet {
    private final KeyStroke[] keyStrokes;

    public CustomShortcutSet(KeyStroke... keyStrokes) {
        this.keyStrokes = keyStrokes;
    }

    public KeyStroke[] getKeyStrokes() {
        return keyStrokes;
    }
}
