package com.intellij.openapi.editor;

/**
 * Stand-in for the IntelliJ IDE's SelectionModel: the selected text of an editor.
 */
public interface SelectionModel {
    boolean hasSelection();

    /** The selected text, or null when nothing is selected. */
    String getSelectedText();

    int getSelectionStart();

    int getSelectionEnd();

    void setSelection(int startOffset, int endOffset);
}
