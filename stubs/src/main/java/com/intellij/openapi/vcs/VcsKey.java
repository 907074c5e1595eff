package com.intellij.openapi.vcs;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the IntelliJ IDE's VcsKey: names a version control system, e.g. "Git".
 */
public final class VcsKey {
    private final String name;

    public VcsKey(@NotNull String name) {
        this.name = name;
    }

    public @NotNull String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VcsKey && name.equals(((VcsKey) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
