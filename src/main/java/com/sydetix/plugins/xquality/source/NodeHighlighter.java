/*
 * Keeps one selected JavaParser node and marks its source span in IntelliJ editors. updateNode
 * stores the node and findNode reads it back. applyToEditor turns the node's range into editor
 * offsets and swaps any highlight it placed earlier in that editor for a new yellow, red-boxed
 * one. It then moves the caret to the span's start and scrolls it to the middle of the view. The
 * node is one value shared by all editors, while the highlighters map tracks the last mark per
 * editor, so repeated calls leave at most one mark from this class in each editor.
 */
package com.sydetix.plugins.xquality.source;

import com.github.javaparser.Range;
import com.github.javaparser.ast.Node;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.editor.markup.EffectType;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.util.TextRange;
import com.intellij.ui.JBColor;
import com.sydetix.plugins.xquality.log.NotificationLogger;
import com.sydetix.plugins.xquality.services.AstEditorService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class NodeHighlighter implements AstEditorService {
    /**
     * Markup layer passed to addRangeHighlighter; in IntelliJ a higher layer paints over lower
     * ones.
     */
    private static final int LAYER = 5200;
    private static final NotificationLogger LOG = new NotificationLogger(NodeHighlighter.class);
    /**
     * Last highlighter added to each editor, looked up so it can be removed before the next one is
     * drawn.
     */
    private final Map<Editor, RangeHighlighter> highlighters;
    private final TextAttributes greenAttributes;
    private final TextAttributes orangeAttributes;
    private final TextAttributes yellowAttributes;
    private final TextAttributes yellowBoxAttributes;
    /**
     * Null until updateNode is called; applyToEditor changes nothing while it is null.
     */
    private Node node = null;

    public NodeHighlighter() {
        this.highlighters = new HashMap<>();
        this.yellowAttributes = new TextAttributes();
        this.yellowAttributes.setBackgroundColor(JBColor.YELLOW);
        this.yellowAttributes.withAdditionalEffect(EffectType.BOXED, JBColor.RED);
        this.yellowBoxAttributes = new TextAttributes();
        this.yellowBoxAttributes.setBackgroundColor(JBColor.YELLOW);
        this.yellowBoxAttributes.withAdditionalEffect(EffectType.BOXED, JBColor.RED);
        this.orangeAttributes = new TextAttributes();
        this.orangeAttributes.setBackgroundColor(JBColor.ORANGE);
        this.orangeAttributes.withAdditionalEffect(EffectType.BOXED, JBColor.RED);
        this.greenAttributes = new TextAttributes();
        this.greenAttributes.setBackgroundColor(JBColor.GREEN);
        this.greenAttributes.withAdditionalEffect(EffectType.BOXED, JBColor.RED);
    }

    // The only character of a one-character string, the second of a two-character one, else a newline.
    private static char extractChar(final String s) {
        if (s != null) {
            if (s.length() == 1) {
                return s.toCharArray()[0];
            } else if (s.length() == 2) {
                return s.toCharArray()[1];
            }
        }
        // Null, empty and strings of three or more characters all end up here.
        return '\n';
    }

    @Override
    public final Optional<Node> findNode() {
        return Optional.ofNullable(this.node);
    }

    @Override
    public final void updateNode(final Node node) {
        this.node = node;
    }

    @Override
    public final void applyToEditor(final Editor editor) {
        LOG.traceEnter();

        // With no node set the method returns without touching the editor and without a warning.
        if (this.node != null) {
            // JavaParser leaves the range empty on nodes created without source positions; that
            // case only logs a warning below.
            if (this.node.getRange().isPresent()) {
                final Range range = this.node.getRange().get();
                final MarkupModel markupModel = editor.getMarkupModel();
                if (this.highlighters.containsKey(editor)) {
                    final RangeHighlighter prevHighlighter = this.highlighters.get(editor);
                    // Removal happens only while the markup model still lists the stored
                    // highlighter, so one already taken out of the editor is skipped.
                    if (Arrays.asList(markupModel.getAllHighlighters()).contains(prevHighlighter)) {
                        markupModel.removeHighlighter(prevHighlighter);
                    }
                }
                final CaretModel caretModel = editor.getCaretModel();
                // JavaParser positions are 1-based; the end column is inclusive
                final LogicalPosition begin = new LogicalPosition(range.begin.line - 1, range.begin.column - 1);
                final LogicalPosition end = new LogicalPosition(range.end.line - 1, range.end.column);
                final int startOffset = editor.logicalPositionToOffset(begin);
                final int endOffset = editor.logicalPositionToOffset(end);
                final TextRange textRange = new TextRange(startOffset, endOffset);
                final RangeHighlighter highlighter = markupModel.addRangeHighlighter(textRange.getStartOffset(), textRange.getEndOffset(),
                        LAYER, this.yellowAttributes,
                        HighlighterTargetArea.EXACT_RANGE);
                // Overwrites the previous entry, keeping one tracked highlighter per editor.
                this.highlighters.put(editor, highlighter);
                // The caret goes to the highlight's start offset first, so the scroll that follows
                // centers the view on the highlighted span.
                caretModel.moveToOffset(highlighter.getStartOffset());
                editor.getScrollingModel().scrollToCaret(ScrollType.CENTER);
            } else {
                LOG.warn("Selected node does not have a range, thus unable to update highlighting.");
            }
        }
    }
}
