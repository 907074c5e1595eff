package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.vfs.StandardFileSystems;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the IntelliJ IDE's Change: a file changed in the working tree, given by its path
 * before the change (null for a new file) and after it (null for a deleted file).
 */
public class Change {
    public enum Type {
        MODIFICATION, NEW, DELETED, MOVED
    }

    private final String beforePath;
    private final String afterPath;

    public Change(@Nullable String beforePath, @Nullable String afterPath) {
        this.beforePath = beforePath;
        this.afterPath = afterPath;
    }

    public @Nullable String getBeforePath() {
        return beforePath;
    }

    public @Nullable String getAfterPath() {
        return afterPath;
    }

    public @NotNull Type getType() {
        if (beforePath == null) {
            return Type.NEW;
        }
        if (afterPath == null) {
            return Type.DELETED;
        }
        return beforePath.equals(afterPath) ? Type.MODIFICATION : Type.MOVED;
    }

    /** The file after the change; null for a deleted file. */
    public @Nullable VirtualFile getVirtualFile() {
        return afterPath == null ? null : StandardFileSystems.local().findFileByPath(afterPath);
    }

    /** Moved to another folder. */
    public boolean isMoved() {
        return getType() == Type.MOVED && !Objects.equals(new File(beforePath).getParent(), new File(afterPath).getParent());
    }

    /** Renamed in its folder. */
    public boolean isRenamed() {
        return getType() == Type.MOVED && Objects.equals(new File(beforePath).getParent(), new File(afterPath).getParent());
    }

    /** A file deleted and added again under the same path; the working tree status never tells that. */
    public boolean isIsReplaced() {
        return false;
    }

    @Override
    public String toString() {
        Type type = getType();
        return type == Type.MOVED ? type + ": " + beforePath + " -> " + afterPath : type + ": " + (afterPath != null ? afterPath : beforePath);
    }
}
