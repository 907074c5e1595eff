package com.intellij.ui;

import com.intellij.ui.components.JBScrollPane;

import java.awt.Component;

import javax.swing.JScrollPane;

/** Stand-in for the IntelliJ IDE's ScrollPaneFactory. */
public final class ScrollPaneFactory {
    private ScrollPaneFactory() {
    }

    public static JScrollPane createScrollPane(Component view) {
        return new JBScrollPane(view);
    }
}
