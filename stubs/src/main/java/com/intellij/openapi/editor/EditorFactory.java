/*
 * Unlike the IDE's EditorFactory, this stub has no createDocument, createViewer or getEditors; it
 * only creates and releases editors.
 */
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.impl.EditorFactoryImpl;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import standin.Services;

/**
 * Stand-in for the IntelliJ IDE's EditorFactory: creates and releases editors.
 */
public abstract class EditorFactory {
    public static EditorFactory getInstance() {
        return Services.app(EditorFactory.class, EditorFactoryImpl::new);
    }

    public abstract Editor createEditor(Document document, Project project);

    public abstract Editor createEditor(Document document, Project project, FileType fileType, boolean isViewer);

    public abstract void releaseEditor(Editor editor);
}
