package com.intellij.find;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.project.Project;

import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Stand-in for the IntelliJ IDE's EditorSearchSession: a find bar shown as the header of the
 * editor's component (the stand-in editor's scroll pane). Enter in the bar searches forward from
 * the caret, wrapping at the end, and puts the caret after the match.
 */
public class EditorSearchSession {
    private final Editor editor;
    private final JTextField field = new JTextField();

    private EditorSearchSession(Editor editor) {
        this.editor = editor;
        String selected = editor.getSelectionModel().getSelectedText();
        if (selected != null) {
            field.setText(selected);
        }
        field.addActionListener(e -> searchForward());
        ((JScrollPane) editor.getComponent()).setColumnHeaderView(field);
    }

    public static EditorSearchSession start(Editor editor, Project project) {
        return new EditorSearchSession(editor);
    }

    public void searchForward() {
        String query = field.getText();
        if (query.isEmpty()) {
            return;
        }
        String text = editor.getDocument().getText();
        int at = text.indexOf(query, editor.getCaretModel().getOffset());
        if (at < 0) {
            at = text.indexOf(query);
        }
        if (at >= 0) {
            editor.getCaretModel().moveToOffset(at + query.length());
            editor.getScrollingModel().scrollToCaret(ScrollType.CENTER);
        }
    }
}
