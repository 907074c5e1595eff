package com.intellij.ui.components.panels;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;

/**
 * Stand-in for the IntelliJ IDE's VerticalLayout: stacks the visible children top to bottom at
 * their preferred heights, each as wide as the container, with a gap between them.
 */
public class VerticalLayout implements LayoutManager2 {
    private final int gap;

    public VerticalLayout(int gap) {
        this.gap = gap;
    }

    @Override
    public void layoutContainer(Container parent) {
        Insets in = parent.getInsets();
        int y = in.top;
        int width = parent.getWidth() - in.left - in.right;
        for (Component c : parent.getComponents()) {
            if (c.isVisible()) {
                int height = c.getPreferredSize().height;
                c.setBounds(in.left, y, width, height);
                y += height + gap;
            }
        }
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        return size(parent, false);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        return size(parent, true);
    }

    @Override
    public Dimension maximumLayoutSize(Container target) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    private Dimension size(Container parent, boolean minimum) {
        Insets in = parent.getInsets();
        int width = 0;
        int height = 0;
        int count = 0;
        for (Component c : parent.getComponents()) {
            if (c.isVisible()) {
                Dimension d = minimum ? c.getMinimumSize() : c.getPreferredSize();
                width = Math.max(width, d.width);
                height += d.height;
                count++;
            }
        }
        return new Dimension(width + in.left + in.right, height + Math.max(0, count - 1) * gap + in.top + in.bottom);
    }

    /** Children are read from the container at layout time, so adding and removing needs no bookkeeping. */
    @Override
    public void addLayoutComponent(Component comp, Object constraints) {
    }

    /**
     * The name is ignored, as are the constraints of the method above, so every child stacks from
     * the top. The IDE's VerticalLayout also takes TOP, CENTER and BOTTOM constraints that place
     * children in those groups.
     */
    @Override
    public void addLayoutComponent(String name, Component comp) {
    }

    @Override
    public void removeLayoutComponent(Component comp) {
    }

    @Override
    public float getLayoutAlignmentX(Container target) {
        return 0.5f;
    }

    @Override
    public float getLayoutAlignmentY(Container target) {
        return 0.5f;
    }

    @Override
    public void invalidateLayout(Container target) {
    }
}
