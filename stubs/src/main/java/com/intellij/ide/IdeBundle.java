package com.intellij.ide;

import java.text.MessageFormat;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the IntelliJ IDE's IdeBundle: the IDE's English texts by key, for the keys the
 * plug-in uses.
 */
public final class IdeBundle {
    private static final Map<String, String> MESSAGES = Map.of(
            "button.copy", "Copy",
            "description.copy.text.to.clipboard", "Copy text to clipboard");

    private IdeBundle() {
    }

    public static @NotNull String message(@NotNull String key, Object @NotNull ... params) {
        String text = MESSAGES.get(key);
        if (text == null) {
            throw new IllegalArgumentException("no IDE text " + key);
        }
        return MessageFormat.format(text, params);
    }
}
