package com.intellij.find;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DefaultActionGroup;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Stand-in for the IntelliJ IDE's SearchTextArea: a scrolled text area with a toolbar of extra
 * actions at its right.
 */
public class SearchTextArea extends JPanel {
    private final JTextArea textArea;
    private Component extraActions;

    public SearchTextArea(JTextArea textArea, boolean searchMode) {
        super(new BorderLayout());
        this.textArea = textArea;
        add(new JScrollPane(textArea), BorderLayout.CENTER);
    }

    public JTextArea getTextArea() {
        return textArea;
    }

    /** Single-line mode turns typed or pasted line breaks into spaces (the document's filterNewlines property). */
    public void setMultilineEnabled(boolean enabled) {
        textArea.getDocument().putProperty("filterNewlines", !enabled);
    }

    public void setExtraActions(AnAction... actions) {
        DefaultActionGroup group = new DefaultActionGroup();
        for (AnAction action : actions) {
            group.add(action);
        }
        ActionToolbar toolbar = ActionManager.getInstance().createActionToolbar("SearchTextArea", group, true);
        toolbar.setTargetComponent(this);
        if (extraActions != null) {
            remove(extraActions);
        }
        extraActions = toolbar.getComponent();
        add(extraActions, BorderLayout.EAST);
        revalidate();
    }
}
