/*
 * Registers a MergeProvider2 for IntelliJ's VCS merge flow; the file's type decides whether it
 * counts as binary, and marking a conflict resolved triggers no further work.
 */
package com.sydetix.plugins.xquality.merge;

import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.merge.MergeData;
import com.intellij.openapi.vcs.merge.MergeProvider2;
import com.intellij.openapi.vcs.merge.MergeSession;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class MergeExtProvider
        implements MergeProvider2 {


    @NotNull
    public final MergeSession createMergeSession(@NotNull List<VirtualFile> files) {
        return null;
    }


    @NotNull
    public final MergeData loadRevisions(@NotNull VirtualFile file)
            throws VcsException {
        return null;
    }


    public final void conflictResolvedForFile(@NotNull VirtualFile file) {
    }


    /**
     * Delegates to the file's FileType, so merge handling treats a file as binary exactly when its
     * type is marked binary.
     */
    public final boolean isBinary(@NotNull VirtualFile file) {
        return file.getFileType().isBinary();
    }


}
