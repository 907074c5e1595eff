package com.intellij.ui.components;

import java.awt.Component;

import javax.swing.JScrollPane;

/** Stand-in for the IntelliJ IDE's JBScrollPane: a plain JScrollPane. */
public class JBScrollPane extends JScrollPane {
    /** Client property of a scroll bar asking the IDE's scroll pane not to count it in the insets; ignored by Swing. */
    public static final String IGNORE_SCROLLBAR_IN_INSETS = "IGNORE_SCROLLBAR_IN_INSETS";

    public JBScrollPane(Component view) {
        super(view);
    }

    public JBScrollPane(Component view, int vsbPolicy, int hsbPolicy) {
        super(view, vsbPolicy, hsbPolicy);
    }
}
