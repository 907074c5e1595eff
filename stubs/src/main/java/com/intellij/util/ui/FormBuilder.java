/*
 * Lays cells on a GridBagLayout panel row by row: a labeled component fills one row's two columns,
 * a full-width component takes a row alone, and each cell ending at the second column gets the
 * horizontal weight.
 */
package com.intellij.util.ui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** Stand-in for the IntelliJ IDE's FormBuilder: builds a two-column form (label, component) row by row. */
public final class FormBuilder {
    private final JPanel panel = new JPanel(new GridBagLayout());
    private int row;

    public static FormBuilder createFormBuilder() {
        return new FormBuilder();
    }

    public FormBuilder addLabeledComponent(String labelText, JComponent component) {
        add(new JLabel(labelText), 0, 1, 0, GridBagConstraints.NONE, 0);
        return add(component, 1, 1, 0, GridBagConstraints.HORIZONTAL, 0);
    }

    public FormBuilder addComponent(JComponent component) {
        return add(component, 0, 2, 0, GridBagConstraints.HORIZONTAL, 0);
    }

    public FormBuilder addComponentFillVertically(JComponent component, int topInset) {
        return add(component, 0, 2, 1, GridBagConstraints.BOTH, topInset);
    }

    public JPanel getPanel() {
        return panel;
    }

    /** Adds a cell to the current row; a cell reaching the second column ends the row. */
    private FormBuilder add(Component component, int column, int width, double weighty, int fill, int topInset) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = column;
        c.gridy = row;
        c.gridwidth = width;
        c.weightx = column + width == 2 ? 1 : 0;
        c.weighty = weighty;
        c.fill = fill;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(topInset + 2, 2, 2, 4);
        panel.add(component, c);
        if (column + width == 2) {
            row++;
        }
        return this;
    }
}
