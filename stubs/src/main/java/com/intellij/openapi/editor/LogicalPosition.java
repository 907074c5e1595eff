package com.intellij.openapi.editor;

/**
 * Stand-in for the IntelliJ IDE's LogicalPosition: a 0-based line and column in an editor.
 */
public final class LogicalPosition {
    public final int line;
    public final int column;

    public LogicalPosition(int line, int column) {
        this.line = line;
        this.column = column;
    }
}
