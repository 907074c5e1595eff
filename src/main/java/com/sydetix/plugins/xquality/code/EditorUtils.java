/*
 * Maps JavaParser source ranges onto IntelliJ editor offsets and moves the caret there, centring
 * the view on it.
 */
package com.sydetix.plugins.xquality.code;

import com.github.javaparser.Range;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.util.TextRange;

/**
 * Editor related utils.
 *
 */
public final class EditorUtils {
    private EditorUtils() {
        // No instantiation
    }

    /**
     * JavaParser lines and columns start at 1 and the end is inclusive, so start drops both by one
     * while end keeps its column: 3:5 to 3:9 becomes (2,4) to (2,9), five characters.
     */
    private static TextRange toTextRange(Editor editor, Range range) {
        LogicalPosition start = new LogicalPosition(range.begin.line - 1, range.begin.column - 1);
        LogicalPosition end = new LogicalPosition(range.end.line - 1, range.end.column);
        int startOffset = editor.logicalPositionToOffset(start);
        int endOffset = editor.logicalPositionToOffset(end);
        return new TextRange(startOffset, endOffset);
    }

    private static void scrollToOffset(Editor editor, int offset) {
        editor.getCaretModel().moveToOffset(offset);
        editor.getScrollingModel().scrollToCaret(ScrollType.CENTER);
    }
}
