package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.colors.EditorColorsScheme;

import java.awt.Color;

/**
 * Stand-in for the IntelliJ IDE's EditorEx: an Editor whose colours can be set.
 */
public interface EditorEx extends Editor {
    void setColorsScheme(EditorColorsScheme scheme);

    void setBackgroundColor(Color color);
}
