package com.intellij.ui.content;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/** Stand-in for the IntelliJ IDE's AlertIcon: an icon a tab blinks with, painted shifted by a few pixels. */
public class AlertIcon implements Icon {
    private final Icon icon;
    private final int vShift;
    private final int hShift;

    public AlertIcon(Icon icon, int vShift, int hShift) {
        this.icon = icon;
        this.vShift = vShift;
        this.hShift = hShift;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        icon.paintIcon(c, g, x + hShift, y + vShift);
    }

    @Override
    public int getIconWidth() {
        return icon.getIconWidth();
    }

    @Override
    public int getIconHeight() {
        return icon.getIconHeight();
    }
}
