package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.PsiDocumentManagerBase;
import standin.Services;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

/**
 * Stand-in for the IntelliJ IDE's FileEditorManager: the project's editor tabs, one text editor per
 * open file. The stand-in IDE's window shows {@link #getComponent()}. Opening, closing and selecting
 * tabs is published on the project's message bus to {@link FileEditorManagerListener}s.
 */
public final class FileEditorManager {
    private static final Key<Boolean> PSI_LISTENED = Key.create("standin.psiDocumentListener");
    private final Project project;
    private final JTabbedPane tabs = new JTabbedPane();
    private final List<VirtualFile> files = new ArrayList<>();
    private final List<Editor> editors = new ArrayList<>();
    private VirtualFile selected;

    private FileEditorManager(Project project) {
        this.project = project;
        tabs.addChangeListener(e -> selectionChanged());
    }

    private void selectionChanged() {
        VirtualFile old = selected;
        int index = tabs.getSelectedIndex();
        selected = index < 0 ? null : files.get(index);
        if (!Objects.equals(old, selected)) {
            publisher().selectionChanged(new FileEditorManagerEvent(this, old, selected));
        }
    }

    public static FileEditorManager getInstance(Project project) {
        return Services.project(project, FileEditorManager.class, () -> new FileEditorManager(project));
    }

    private FileEditorManagerListener publisher() {
        return project.getMessageBus().syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER);
    }

    public Project getProject() {
        return project;
    }

    /** The tabs, for the stand-in IDE's window. */
    public JComponent getComponent() {
        return tabs;
    }

    public VirtualFile[] getOpenFiles() {
        return files.toArray(VirtualFile.EMPTY_ARRAY);
    }

    /**
     * This stub has no split editors, so the result holds at most one file, unlike the IDE, which
     * returns the selected file of each split.
     */
    public VirtualFile[] getSelectedFiles() {
        return selected == null ? VirtualFile.EMPTY_ARRAY : new VirtualFile[] {selected};
    }

    public Editor getSelectedTextEditor() {
        int index = tabs.getSelectedIndex();
        return index < 0 ? null : editors.get(index);
    }

    /**
     * This stub returns nothing, unlike the IDE's openFile, which returns the editors opened for
     * the file.
     */
    public void openFile(VirtualFile file, boolean focusEditor) {
        open(file, focusEditor);
    }

    /** Opens the descriptor's file and puts the caret, scrolled to the middle, on its place. */
    public Editor openTextEditor(OpenFileDescriptor descriptor, boolean focusEditor) {
        Editor editor = open(descriptor.getFile(), focusEditor);
        int offset = descriptor.getLine() >= 0
                ? editor.logicalPositionToOffset(new LogicalPosition(descriptor.getLine(), descriptor.getColumn()))
                : descriptor.getOffset();
        editor.getCaretModel().moveToOffset(offset);
        editor.getScrollingModel().scrollToCaret(ScrollType.CENTER);
        return editor;
    }

    private Editor open(VirtualFile file, boolean focusEditor) {
        int index = files.indexOf(file);
        if (index < 0) {
            // the PSI file's document, so that the PSI sees what is typed
            PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
            Document document = psiFile != null
                    ? PsiDocumentManager.getInstance(project).getDocument(psiFile)
                    : FileDocumentManager.getInstance().getDocument(file);
            // the IDE's PsiDocumentManager hears of all document changes; the core's only of those it is added to
            if (psiFile != null && document.getUserData(PSI_LISTENED) == null) {
                document.putUserData(PSI_LISTENED, true);
                document.addDocumentListener((PsiDocumentManagerBase) PsiDocumentManager.getInstance(project));
            }
            Editor editor = EditorFactory.getInstance().createEditor(document, project);
            index = files.size();
            files.add(file);
            editors.add(editor);
            tabs.addTab(file.getName(), null, editor.getComponent(), file.getPath());
            publisher().fileOpened(this, file);
        }
        tabs.setSelectedIndex(index);
        if (focusEditor) {
            editors.get(index).getContentComponent().requestFocusInWindow();
        }
        return editors.get(index);
    }

    public void closeFile(VirtualFile file) {
        int index = files.indexOf(file);
        if (index >= 0) {
            files.remove(index);
            Editor editor = editors.remove(index);
            tabs.removeTabAt(index);
            selectionChanged();
            EditorFactory.getInstance().releaseEditor(editor);
            publisher().fileClosed(this, file);
        }
    }
}
