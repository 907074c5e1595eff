package com.intellij.openapi.fileTypes;

import com.intellij.openapi.vfs.VirtualFile;

/**
 * Stand-in for the IntelliJ IDE's FileTypeManager: the file types the core's FileTypeRegistry knows.
 */
public final class FileTypeManager {
    private static final FileTypeManager INSTANCE = new FileTypeManager();

    private FileTypeManager() {
    }

    public static FileTypeManager getInstance() {
        return INSTANCE;
    }

    public FileType getFileTypeByFile(VirtualFile file) {
        return FileTypeRegistry.getInstance().getFileTypeByFile(file);
    }
}
