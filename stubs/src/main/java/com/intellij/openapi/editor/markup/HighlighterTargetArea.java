package com.intellij.openapi.editor.markup;

/**
 * Stand-in for the IntelliJ IDE's HighlighterTargetArea: what a range highlighter paints.
 */
public enum HighlighterTargetArea {
    EXACT_RANGE,
    /** The whole lines the range touches. */
    LINES_IN_RANGE
}
