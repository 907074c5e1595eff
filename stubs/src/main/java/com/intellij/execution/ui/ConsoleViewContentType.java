package com.intellij.execution.ui;

import java.awt.Color;

/**
 * Stand-in for the IntelliJ IDE's ConsoleViewContentType: the kind of a text printed to a console,
 * with the color it is shown in.
 */
public final class ConsoleViewContentType {
    public static final ConsoleViewContentType NORMAL_OUTPUT = new ConsoleViewContentType("NORMAL_OUTPUT", Color.BLACK);
    public static final ConsoleViewContentType ERROR_OUTPUT = new ConsoleViewContentType("ERROR_OUTPUT", Color.RED);
    public static final ConsoleViewContentType SYSTEM_OUTPUT = new ConsoleViewContentType("SYSTEM_OUTPUT", Color.GRAY);

    private final String name;
    private final Color color;

    private ConsoleViewContentType(String name, Color color) {
        this.name = name;
        this.color = color;
    }

    public Color getColor() {
        return color;
    }

    @Override
    public String toString() {
        return name;
    }
}
