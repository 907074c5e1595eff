package com.intellij.ui;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** Stand-in for the IntelliJ IDE's FilterComponent: a text field that calls filter() after each edit. */
public abstract class FilterComponent extends JPanel {
    private final JTextField field = new JTextField();

    /**
     * Both arguments are ignored here; the IDE's FilterComponent keeps up to historySize past
     * filters, stored under propertyName.
     */
    public FilterComponent(String propertyName, int historySize) {
        super(new BorderLayout());
        add(field, BorderLayout.CENTER);
        field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                filter();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                filter();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                filter();
            }
        });
    }

    public abstract void filter();

    public String getFilter() {
        return field.getText();
    }

    public JTextField getTextEditor() {
        return field;
    }
}
