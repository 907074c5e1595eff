package com.intellij.ui;

import java.awt.Color;

/** Stand-in for the IntelliJ IDE's JBColor: a colour with a dark-theme variant; the stand-in IDE uses the light one. */
public class JBColor extends Color {
    public static final JBColor RED = new JBColor(Color.RED, new Color(255, 100, 100));
    public static final JBColor GREEN = new JBColor(Color.GREEN, new Color(98, 150, 85));
    public static final JBColor YELLOW = new JBColor(Color.YELLOW, new Color(138, 138, 0));
    public static final JBColor ORANGE = new JBColor(Color.ORANGE, new Color(159, 107, 0));

    public JBColor(Color regular, Color dark) {
        super(regular.getRGB(), true);
    }
}
