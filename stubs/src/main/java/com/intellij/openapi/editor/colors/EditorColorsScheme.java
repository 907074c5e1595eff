package com.intellij.openapi.editor.colors;

import java.awt.Color;

/**
 * Stand-in for the IntelliJ IDE's EditorColorsScheme: the default colours of editor text.
 */
public final class EditorColorsScheme {
    private final Color background;
    private final Color foreground;

    public EditorColorsScheme(Color background, Color foreground) {
        this.background = background;
        this.foreground = foreground;
    }

    public Color getDefaultBackground() {
        return background;
    }

    public Color getDefaultForeground() {
        return foreground;
    }
}
