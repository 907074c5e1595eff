package com.intellij.openapi.editor.markup;

/**
 * Stand-in for the IntelliJ IDE's RangeHighlighter: a highlight in an editor; its range follows edits.
 */
public interface RangeHighlighter {
    int getStartOffset();

    int getEndOffset();
}
