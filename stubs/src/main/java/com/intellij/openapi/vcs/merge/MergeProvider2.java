package com.intellij.openapi.vcs.merge;

import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the IntelliJ IDE's MergeProvider2: what the IDE's conflict resolution asks a
 * version control system.
 */
public interface MergeProvider2 {
    @NotNull
    MergeSession createMergeSession(@NotNull List<VirtualFile> files);

    @NotNull
    MergeData loadRevisions(@NotNull VirtualFile file) throws VcsException;

    void conflictResolvedForFile(@NotNull VirtualFile file);

    boolean isBinary(@NotNull VirtualFile file);
}
