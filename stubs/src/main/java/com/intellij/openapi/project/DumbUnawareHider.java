package com.intellij.openapi.project;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Stand-in for the IntelliJ IDE's DumbUnawareHider: the wrapper that hides a component while the
 * IDE indexes. The stand-in IDE never indexes, so the component always shows.
 */
public class DumbUnawareHider extends JPanel {
    private final JComponent content;

    public DumbUnawareHider(JComponent content) {
        super(new BorderLayout());
        this.content = content;
        add(content, BorderLayout.CENTER);
    }

    public JComponent getContent() {
        return content;
    }
}
