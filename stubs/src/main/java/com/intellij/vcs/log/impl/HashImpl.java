package com.intellij.vcs.log.impl;

import com.intellij.vcs.log.Hash;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the IntelliJ IDE's HashImpl: a commit hash from its hex text.
 */
public final class HashImpl implements Hash {
    /**
     * Kept as given, so letter case counts in equals, unlike the IDE's class, which stores the
     * parsed bytes.
     */
    private final String hash;

    private HashImpl(String hash) {
        this.hash = hash;
    }

    public static @NotNull Hash build(@NotNull String hash) {
        return new HashImpl(hash);
    }

    @Override
    public @NotNull String asString() {
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HashImpl && hash.equals(((HashImpl) o).hash);
    }

    @Override
    public int hashCode() {
        return hash.hashCode();
    }

    @Override
    public String toString() {
        return hash;
    }
}
