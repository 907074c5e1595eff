package com.intellij.openapi.ui;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Stand-in for the IntelliJ IDE's SimpleToolWindowPanel: a content with a toolbar above it
 * (vertical) or on its left.
 */
public class SimpleToolWindowPanel extends JPanel {
    private final boolean vertical;

    public SimpleToolWindowPanel(boolean vertical) {
        super(new BorderLayout());
        this.vertical = vertical;
    }

    /**
     * The borderless flag is ignored; the panel never changes its border.
     */
    public SimpleToolWindowPanel(boolean vertical, boolean borderless) {
        this(vertical);
    }

    public void setContent(JComponent content) {
        put(content, BorderLayout.CENTER);
    }

    public void setToolbar(JComponent toolbar) {
        put(toolbar, vertical ? BorderLayout.NORTH : BorderLayout.WEST);
    }

    private void put(JComponent component, String place) {
        Component old = ((BorderLayout) getLayout()).getLayoutComponent(place);
        if (old != null) {
            remove(old);
        }
        add(component, place);
        revalidate();
    }
}
