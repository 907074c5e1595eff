package com.intellij.openapi.editor.markup;

/**
 * Stand-in for the IntelliJ IDE's MarkupModel: the highlights painted over an editor's text.
 */
public interface MarkupModel {
    RangeHighlighter addRangeHighlighter(int startOffset, int endOffset, int layer, TextAttributes textAttributes,
                                         HighlighterTargetArea targetArea);

    void removeHighlighter(RangeHighlighter highlighter);

    RangeHighlighter[] getAllHighlighters();
}
