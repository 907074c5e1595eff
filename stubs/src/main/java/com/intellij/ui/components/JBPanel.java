package com.intellij.ui.components;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/** Stand-in for the IntelliJ IDE's JBPanel: a plain JPanel. */
public class JBPanel<T extends JBPanel> extends JPanel {
    public JBPanel(LayoutManager layout) {
        super(layout);
    }
}
