package com.intellij.vcs.log;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the IntelliJ IDE's Hash: a commit hash (see impl.HashImpl).
 */
public interface Hash {
    @NotNull
    String asString();
}
