package com.intellij.openapi.editor;

import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.JComponent;

/**
 * Stand-in for the IntelliJ IDE's Editor: a text editor showing a Document (the stand-in's is
 * editor.impl.EditorImpl, a Swing text area kept in step with the Document).
 */
public interface Editor {
    Document getDocument();

    Project getProject();

    /** The file whose document this editor shows, or null. */
    VirtualFile getVirtualFile();

    /** The whole editor, with its scroll pane. */
    JComponent getComponent();

    /** The text component itself (a JTextArea). */
    JComponent getContentComponent();

    SelectionModel getSelectionModel();

    CaretModel getCaretModel();

    ScrollingModel getScrollingModel();

    MarkupModel getMarkupModel();

    EditorSettings getSettings();

    int logicalPositionToOffset(LogicalPosition pos);
}
