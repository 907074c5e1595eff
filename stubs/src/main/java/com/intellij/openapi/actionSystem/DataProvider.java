package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the IntelliJ IDE's DataProvider: a component that implements it (or is registered
 * with DataManager.registerDataProvider) supplies the data of the contexts built from it.
 */
@FunctionalInterface
public interface DataProvider {
    @Nullable
    Object getData(@NotNull String dataId);
}
