package com.sydetix.plugins.xquality.ui.apitool;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;

import java.awt.Dimension;
import java.util.function.Consumer;

import javax.swing.JComponent;

/**
 * Dialog with a large text editor. OK closes it and hands the text to submitHandler, if one is
 * set.
 */
public class EditDialog extends DialogWrapper {
    /** Mode that only shows the text: the editor is read-only. */
    private static final String SHOW_MODE = "showApiCurlDetail";
    public Consumer<String> submitHandler;
    private final CellEditorPanel editor;

    public EditDialog(Project project, String title, FileType fileType, String text) {
        this(project, title, fileType, text, null);
    }

    public EditDialog(Project project, String title, FileType fileType, String text, String mode) {
        super(project, true);
        editor = new CellEditorPanel(project);
        editor.setContent(text, fileType);
        editor.setEditable(!SHOW_MODE.equals(mode));
        editor.setPreferredSize(new Dimension(800, 500));
        setTitle(title);
        init();
    }

    @Override
    protected JComponent createCenterPanel() {
        return editor;
    }

    /**
     * The dialog closes before the handler runs, so a handler that opens other windows or fails
     * leaves no dialog behind.
     */
    @Override
    protected void doOKAction() {
        super.doOKAction();
        if (submitHandler != null) {
            submitHandler.accept(editor.getText());
        }
    }
}
