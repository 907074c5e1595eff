/*
 * Passes editor open and close events for a project to that project's background review manager.
 * Opening a file dispatches it with the flag false. Closing a file dispatches it with the flag
 * true if it still exists on the local file system; otherwise its entry is removed from the
 * manager's task map, keyed by canonical path. Selection changes are ignored.
 */
package com.sydetix.plugins.xquality.listeners;

import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerEvent;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

/**
 * @Title: ProjectFileListener
 * @ClassName com.sydetix.plugins.xquality.listeners.ProjectFileListener
 * @Description: 监听文件打开和关闭事件, 则进行相应的文件事件重新构建和回收.
 */
public final class ProjectFileListener implements FileEditorManagerListener {

    @Override
    public void fileOpened(@NotNull FileEditorManager source, @NotNull VirtualFile file) {
        Project project = source.getProject();
        // The manager is looked up per event from the editor manager's project, so each project
        // has its own queue.
        CodeReviewBackgroundListener manager = CodeReviewBackgroundManager.getInstance(project);
        manager.dispatchToAICodeReviewQueueByBackground(file, false);
    }

    @Override
    public void fileClosed(@NotNull FileEditorManager source, @NotNull VirtualFile file) {
        Project project = source.getProject();
        CodeReviewBackgroundListener manager = CodeReviewBackgroundManager.getInstance(project);

        if (file == null) {
            return;
        }
        // Deleted or non-local files are never dispatched on close; only their pending task entry
        // is dropped.
        if (! file.exists() || ! file.isInLocalFileSystem()) {
            // 即使文件不存在也尝试清理背景任务
            manager.tasks.remove(file.getCanonicalPath());
        } else {
            manager.dispatchToAICodeReviewQueueByBackground(file, true);
        }
    }

    @Override
    public void selectionChanged(@NotNull FileEditorManagerEvent event) {
        // nothing to do here
    }
}
