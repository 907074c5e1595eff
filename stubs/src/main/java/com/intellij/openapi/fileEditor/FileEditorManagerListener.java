package com.intellij.openapi.fileEditor;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.messages.Topic;

import java.util.EventListener;

/**
 * Stand-in for the IntelliJ IDE's FileEditorManagerListener: told by the FileEditorManager, through
 * the project's message bus, when a file is opened, closed or selected in the editor tabs.
 */
public interface FileEditorManagerListener extends EventListener {
    Topic<FileEditorManagerListener> FILE_EDITOR_MANAGER =
            new Topic<>(FileEditorManagerListener.class, Topic.BroadcastDirection.TO_PARENT);

    default void fileOpened(FileEditorManager source, VirtualFile file) {
    }

    default void fileClosed(FileEditorManager source, VirtualFile file) {
    }

    default void selectionChanged(FileEditorManagerEvent event) {
    }
}
