package com.intellij.vcs.log;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the IntelliJ IDE's CommitId: a commit's hash and the root of its repository.
 */
public final class CommitId {
    private final Hash hash;
    private final VirtualFile root;

    public CommitId(@NotNull Hash hash, @NotNull VirtualFile root) {
        this.hash = hash;
        this.root = root;
    }

    public @NotNull Hash getHash() {
        return hash;
    }

    public @NotNull VirtualFile getRoot() {
        return root;
    }

    @Override
    public String toString() {
        return hash.asString() + "(" + root + ")";
    }
}
