package com.intellij.ui;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/** Stand-in for the IntelliJ IDE's EditorNotificationPanel: a banner panel showing a message. */
public class EditorNotificationPanel extends JPanel {
    private final JLabel label = new JLabel();

    public EditorNotificationPanel() {
        super(new BorderLayout());
        add(label, BorderLayout.CENTER);
    }

    public void setText(String text) {
        label.setText(text);
    }
}
