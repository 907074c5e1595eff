/*
 * Keeps IntelliJ's virtual file system in step with files written on disk and opens such files in
 * an editor, deferring the UI-side work with invokeLater.
 */
package com.sydetix.plugins.xquality.code;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.file.Path;

/**
 * VFS related utils.
 *
 */
public final class VfsUtils {
    public static void refreshDirectory(Path path) {
        refreshDirectoryByPath(String.valueOf(path));
    }

    private static void refreshDirectoryByPath(String path) {
        VirtualFile directoryFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(path);
        if (directoryFile != null && directoryFile.isDirectory()) {
            // refreshAndFindFileByPath already syncs the directory entry itself; the later
            // refresh(false, true) runs on the event thread, recursively and synchronously, so new
            // children appear. A missing path or a plain file is ignored.
            ApplicationManager.getApplication().invokeLater(() -> directoryFile.refresh(false, true));
        }
    }

    public static void openFileInEditor(Project project, String caseFilePath) {
        VirtualFile file = LocalFileSystem.getInstance().findFileByPath(caseFilePath);
        if (file == null) {
            return;
        }
        ApplicationManager.getApplication().invokeLater(() -> FileEditorManager.getInstance(project).openFile(file, true));
    }

}
