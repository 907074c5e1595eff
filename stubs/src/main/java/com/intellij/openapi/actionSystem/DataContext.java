package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the IntelliJ IDE's DataContext: answers data by key name (see {@link DataKey}).
 */
@FunctionalInterface
public interface DataContext {
    @Nullable
    Object getData(@NotNull String dataId);

    @SuppressWarnings("unchecked")
    default <T> @Nullable T getData(@NotNull DataKey<T> key) {
        return (T) getData(key.getName());
    }
}
