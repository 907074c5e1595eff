package com.intellij.ui;

import java.awt.Color;

/** Stand-in for the IntelliJ IDE's SimpleTextAttributes: font style and colour of a text fragment. */
public final class SimpleTextAttributes {
    public static final int STYLE_PLAIN = 0;
    public static final SimpleTextAttributes REGULAR_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, null);

    private final int style;
    private final Color fgColor;

    public SimpleTextAttributes(int style, Color fgColor) {
        this.style = style;
        this.fgColor = fgColor;
    }

    public int getStyle() {
        return style;
    }

    public Color getFgColor() {
        return fgColor;
    }
}
