package com.intellij.ui;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.TreeCellRenderer;

/**
 * Stand-in for the IntelliJ IDE's ColoredTreeCellRenderer: a tree cell renderer that subclasses fill
 * with an icon and appended text fragments; the last fragment's colour and style apply to the cell.
 */
public abstract class ColoredTreeCellRenderer extends JLabel implements TreeCellRenderer {
    private boolean selected;

    @Override
    public final Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                                                        boolean leaf, int row, boolean hasFocus) {
        this.selected = selected;
        setText("");
        setIcon(null);
        setOpaque(selected);
        setBackground(UIManager.getColor("Tree.selectionBackground"));
        setForeground(UIManager.getColor(selected ? "Tree.selectionForeground" : "Tree.textForeground"));
        setFont(tree.getFont());
        customizeCellRenderer(tree, value, selected, expanded, leaf, row, hasFocus);
        return this;
    }

    public abstract void customizeCellRenderer(JTree tree, Object value, boolean selected, boolean expanded,
                                               boolean leaf, int row, boolean hasFocus);

    /**
     * Each fragment is joined into the one label text, and its style is applied to the whole
     * label's font. This differs from the IDE's renderer, which draws every appended fragment in
     * its own attributes.
     */
    public void append(String fragment, SimpleTextAttributes attributes) {
        setText(getText() + fragment);
        setFont(getFont().deriveFont(attributes.getStyle()));
        if (attributes.getFgColor() != null && !selected) {
            setForeground(attributes.getFgColor());
        }
    }
}
