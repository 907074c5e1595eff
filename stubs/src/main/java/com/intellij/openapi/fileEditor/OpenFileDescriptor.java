package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;

/**
 * Stand-in for the IntelliJ IDE's OpenFileDescriptor: a place in a file, given as an offset or as a
 * 0-based line and column; navigating opens the file in an editor tab with the caret there.
 */
public class OpenFileDescriptor implements Navigatable {
    private final Project project;
    private final VirtualFile file;
    private final int offset;
    private final int line;
    private final int column;

    public OpenFileDescriptor(Project project, VirtualFile file, int offset) {
        this(project, file, -1, -1, offset);
    }

    public OpenFileDescriptor(Project project, VirtualFile file, int line, int column) {
        this(project, file, line, column, -1);
    }

    private OpenFileDescriptor(Project project, VirtualFile file, int line, int column, int offset) {
        this.project = project;
        this.file = file;
        this.line = line;
        this.column = column;
        this.offset = offset;
    }

    public VirtualFile getFile() {
        return file;
    }

    /** The offset, or -1 when the place is given by line and column. */
    public int getOffset() {
        return offset;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }

    @Override
    public void navigate(boolean requestFocus) {
        FileEditorManager.getInstance(project).openTextEditor(this, requestFocus);
    }
}
