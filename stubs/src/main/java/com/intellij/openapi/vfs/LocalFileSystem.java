package com.intellij.openapi.vfs;

import com.intellij.openapi.vfs.local.CoreLocalFileSystem;

import java.io.File;

/**
 * Stand-in for the IntelliJ IDE's LocalFileSystem: the files of the local disk, served by the core's
 * CoreLocalFileSystem that the running application registered.
 */
public final class LocalFileSystem {
    private static final LocalFileSystem INSTANCE = new LocalFileSystem();

    private LocalFileSystem() {
    }

    public static LocalFileSystem getInstance() {
        return INSTANCE;
    }

    private static CoreLocalFileSystem fs() {
        return (CoreLocalFileSystem) StandardFileSystems.local();
    }

    public VirtualFile findFileByPath(String path) {
        return fs().findFileByPath(path);
    }

    public VirtualFile findFileByIoFile(File file) {
        return fs().findFileByIoFile(file);
    }

    public VirtualFile refreshAndFindFileByPath(String path) {
        return fs().refreshAndFindFileByPath(path);
    }
}
