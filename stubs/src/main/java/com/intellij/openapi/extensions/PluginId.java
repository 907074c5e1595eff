package com.intellij.openapi.extensions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the IntelliJ IDE's PluginId: kotlin-compiler's copy plus findId, which answers
 * only ids already made by getId.
 */
public final class PluginId implements Comparable<PluginId> {
    public static final PluginId[] EMPTY_ARRAY = new PluginId[0];
    private static final Map<String, PluginId> registeredIds = new ConcurrentHashMap<>();
    private final String idString;

    private PluginId(@NotNull String idString) {
        this.idString = idString;
    }

    public static @NotNull PluginId getId(@NotNull String idString) {
        return registeredIds.computeIfAbsent(idString, PluginId::new);
    }

    public static @Nullable PluginId findId(@NotNull String idString) {
        return registeredIds.get(idString);
    }

    public @NotNull String getIdString() {
        return idString;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PluginId && idString.equals(((PluginId) o).idString);
    }

    @Override
    public int hashCode() {
        return idString.hashCode();
    }

    @Override
    public int compareTo(@NotNull PluginId o) {
        return idString.compareTo(o.idString);
    }

    @Override
    public String toString() {
        return idString;
    }
}
