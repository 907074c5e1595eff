package com.intellij.util.ui;

import java.awt.Color;

import javax.swing.UIManager;

/** Stand-in for the IntelliJ IDE's UIUtil: the look-and-feel colours the plug-in asks for. */
public final class UIUtil {
    private UIUtil() {
    }

    public static Color getListBackground() {
        return UIManager.getColor("List.background");
    }

    public static Color getInactiveTextFieldBackgroundColor() {
        return UIManager.getColor("TextField.inactiveBackground");
    }
}
