package com.intellij.openapi.editor.colors;

/**
 * Stand-in for the IntelliJ IDE's EditorColorsUtil.
 */
public final class EditorColorsUtil {
    private EditorColorsUtil() {
    }

    public static EditorColorsScheme getGlobalOrDefaultColorScheme() {
        return EditorColorsManager.getInstance().getGlobalScheme();
    }
}
