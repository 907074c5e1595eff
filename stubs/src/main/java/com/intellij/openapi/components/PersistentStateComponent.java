package com.intellij.openapi.components;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the IntelliJ IDE's PersistentStateComponent: a service whose state the IDE saves
 * (in the file its {@link State} names) and loads back (see standin.StateStore).
 */
public interface PersistentStateComponent<T> {
    @Nullable
    T getState();

    void loadState(@NotNull T state);

    /** Called by the IDE once the state was loaded (or there was none). */
    default void initializeComponent() {
    }
}
