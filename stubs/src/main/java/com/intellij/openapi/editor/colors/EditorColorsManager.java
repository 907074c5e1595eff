package com.intellij.openapi.editor.colors;

import standin.Services;

import javax.swing.UIManager;

/**
 * Stand-in for the IntelliJ IDE's EditorColorsManager: the editor colour scheme, taken from the text
 * colours of the current Swing look and feel.
 */
public final class EditorColorsManager {
    public static EditorColorsManager getInstance() {
        return Services.app(EditorColorsManager.class, EditorColorsManager::new);
    }

    public EditorColorsScheme getGlobalScheme() {
        return new EditorColorsScheme(UIManager.getColor("TextArea.background"), UIManager.getColor("TextArea.foreground"));
    }

    public EditorColorsScheme getSchemeForCurrentUITheme() {
        return getGlobalScheme();
    }
}
