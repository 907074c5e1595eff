package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;

/**
 * Stand-in for the IntelliJ IDE's EditorFactoryImpl: makes EditorImpl editors and free-standing documents.
 */
public final class EditorFactoryImpl extends EditorFactory {
    /** A document of no file; with the flag set it may be changed outside write actions. */
    public Document createDocument(boolean allowUpdatesWithoutWriteAction) {
        return new DocumentImpl("", allowUpdatesWithoutWriteAction);
    }

    @Override
    public Editor createEditor(Document document, Project project) {
        return new EditorImpl(document, project, false);
    }

    @Override
    public Editor createEditor(Document document, Project project, FileType fileType, boolean isViewer) {
        return new EditorImpl(document, project, isViewer);
    }

    @Override
    public void releaseEditor(Editor editor) {
        ((EditorImpl) editor).release();
    }
}
