package com.intellij.openapi.editor;

/**
 * Stand-in for the IntelliJ IDE's ScrollingModel: scrolls an editor.
 */
public interface ScrollingModel {
    void scrollToCaret(ScrollType scrollType);
}
