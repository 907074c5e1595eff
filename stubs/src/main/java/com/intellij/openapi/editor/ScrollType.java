package com.intellij.openapi.editor;

/**
 * Stand-in for the IntelliJ IDE's ScrollType: where scrolling puts the caret.
 */
public enum ScrollType {
    /** The caret's line in the middle of the view. */
    CENTER,
    /** Only as far as needed to show the caret. */
    MAKE_VISIBLE
}
