package com.intellij.openapi.editor;

/**
 * Stand-in for the IntelliJ IDE's CaretModel: the caret of an editor.
 */
public interface CaretModel {
    int getOffset();

    void moveToOffset(int offset);
}
