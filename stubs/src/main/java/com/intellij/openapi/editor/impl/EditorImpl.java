package com.intellij.openapi.editor.impl;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.EditorSettings;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.editor.ScrollingModel;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.markup.EffectType;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.View;

/**
 * Stand-in for the IntelliJ IDE's EditorImpl: a JTextArea in a scroll pane, kept in step with the
 * Document both ways (typing changes the Document in a write command; Document changes replace the
 * text area's range). Highlights of the markup model are painted by the text area's Swing Highlighter.
 */
public final class EditorImpl implements EditorEx {
    /**
     * Fixed at 120 here, whereas IntelliJ takes the right margin column from the code style
     * settings.
     */
    private static final int RIGHT_MARGIN_COLUMN = 120;
    private final Document document;
    private final Project project;
    private final EditorSettings settings = new EditorSettings(this::applySettings);
    private final JTextArea area = new JTextArea() {
        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (settings.isRightMarginShown()) {
                int x = getInsets().left + RIGHT_MARGIN_COLUMN * getColumnWidth();
                g.setColor(Color.LIGHT_GRAY);
                g.drawLine(x, 0, x, getHeight());
            }
        }
    };
    private final JScrollPane scrollPane = new JScrollPane(area);
    private final Gutter gutter = new Gutter();
    private final List<Highlight> highlights = new ArrayList<>();
    private final DocumentListener documentListener = new DocumentListener() {
        @Override
        public void documentChanged(DocumentEvent e) {
            if (!syncing && !released) {
                syncing = true;
                try {
                    area.replaceRange(e.getNewFragment().toString(), e.getOffset(), e.getOffset() + e.getOldLength());
                } finally {
                    syncing = false;
                }
            }
        }
    };
    private boolean syncing;
    private boolean released;

    private final CaretModel caretModel = new CaretModel() {
        @Override
        public int getOffset() {
            return area.getCaretPosition();
        }

        @Override
        public void moveToOffset(int offset) {
            area.setCaretPosition(Math.min(offset, area.getDocument().getLength()));
        }
    };

    private final SelectionModel selectionModel = new SelectionModel() {
        @Override
        public boolean hasSelection() {
            return area.getSelectionStart() != area.getSelectionEnd();
        }

        @Override
        public String getSelectedText() {
            return area.getSelectedText();
        }

        @Override
        public int getSelectionStart() {
            return area.getSelectionStart();
        }

        @Override
        public int getSelectionEnd() {
            return area.getSelectionEnd();
        }

        @Override
        public void setSelection(int startOffset, int endOffset) {
            area.select(startOffset, endOffset);
        }
    };

    private final ScrollingModel scrollingModel = scrollType -> {
        try {
            Rectangle2D caret = area.modelToView2D(area.getCaretPosition());
            if (caret != null) {
                Rectangle target = caret.getBounds();
                if (scrollType == ScrollType.CENTER) {
                    int height = scrollPane.getViewport().getExtentSize().height;
                    target = new Rectangle(target.x, target.y - (height - target.height) / 2, target.width, height);
                }
                area.scrollRectToVisible(target);
            }
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        }
    };

    private final MarkupModel markupModel = new MarkupModel() {
        @Override
        public RangeHighlighter addRangeHighlighter(int startOffset, int endOffset, int layer, TextAttributes textAttributes,
                                                    HighlighterTargetArea targetArea) {
            // The layer argument is ignored here, whereas IntelliJ paints highlighters of higher
            // layers over those of lower ones.
            if (targetArea == HighlighterTargetArea.LINES_IN_RANGE) {
                startOffset = document.getLineStartOffset(document.getLineNumber(startOffset));
                endOffset = document.getLineEndOffset(document.getLineNumber(endOffset));
            }
            try {
                Highlight highlight = new Highlight(area.getHighlighter().addHighlight(startOffset, endOffset, new Painter(textAttributes)));
                highlights.add(highlight);
                return highlight;
            } catch (BadLocationException e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public void removeHighlighter(RangeHighlighter highlighter) {
            highlights.remove(highlighter);
            area.getHighlighter().removeHighlight(((Highlight) highlighter).tag);
        }

        @Override
        public RangeHighlighter[] getAllHighlighters() {
            return highlights.toArray(new RangeHighlighter[0]);
        }
    };

    public EditorImpl(Document document, Project project, boolean viewer) {
        this.document = document;
        this.project = project;
        area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
        area.setTabSize(4);
        area.setEditable(!viewer);
        area.setText(document.getText());
        area.setCaretPosition(0);
        area.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            @Override
            public void insertUpdate(javax.swing.event.DocumentEvent e) {
                try {
                    toDocument(e.getOffset(), e.getOffset(), area.getText(e.getOffset(), e.getLength()));
                } catch (BadLocationException ex) {
                    throw new IllegalStateException(ex);
                }
            }

            @Override
            public void removeUpdate(javax.swing.event.DocumentEvent e) {
                toDocument(e.getOffset(), e.getOffset() + e.getLength(), "");
            }

            @Override
            public void changedUpdate(javax.swing.event.DocumentEvent e) {
                // attribute changes only; plain text has none
            }
        });
        document.addDocumentListener(documentListener);
        applySettings();
    }

    private void toDocument(int start, int end, String text) {
        gutter.revalidate();
        if (syncing) {
            return;
        }
        syncing = true;
        try {
            CommandProcessor.getInstance().executeCommand(project,
                    () -> ApplicationManager.getApplication().runWriteAction(() -> document.replaceString(start, end, text)),
                    "Typing", null);
        } finally {
            syncing = false;
        }
    }

    private void applySettings() {
        FontMetrics metrics = area.getFontMetrics(area.getFont());
        int bottom = settings.getAdditionalLinesCount() * metrics.getHeight()
                + (settings.isAdditionalPageAtBottom() ? scrollPane.getViewport().getExtentSize().height : 0);
        area.setMargin(new Insets(0, 0, bottom, settings.getAdditionalColumnsCount() * metrics.charWidth('m')));
        scrollPane.setRowHeaderView(gutter.getPreferredSize().width > 0 ? gutter : null);
        area.repaint();
    }

    /** Stops following the document (whose core copy cannot drop listeners); called by EditorFactory.releaseEditor. */
    void release() {
        released = true;
    }

    @Override
    public Document getDocument() {
        return document;
    }

    @Override
    public Project getProject() {
        return project;
    }

    @Override
    public VirtualFile getVirtualFile() {
        return FileDocumentManager.getInstance().getFile(document);
    }

    @Override
    public JComponent getComponent() {
        return scrollPane;
    }

    @Override
    public JComponent getContentComponent() {
        return area;
    }

    @Override
    public SelectionModel getSelectionModel() {
        return selectionModel;
    }

    @Override
    public CaretModel getCaretModel() {
        return caretModel;
    }

    @Override
    public ScrollingModel getScrollingModel() {
        return scrollingModel;
    }

    @Override
    public MarkupModel getMarkupModel() {
        return markupModel;
    }

    @Override
    public EditorSettings getSettings() {
        return settings;
    }

    @Override
    public int logicalPositionToOffset(LogicalPosition pos) {
        int line = Math.min(pos.line, Math.max(document.getLineCount() - 1, 0));
        return Math.min(document.getLineStartOffset(line) + pos.column, document.getLineEndOffset(line));
    }

    @Override
    public void setColorsScheme(EditorColorsScheme scheme) {
        area.setBackground(scheme.getDefaultBackground());
        area.setForeground(scheme.getDefaultForeground());
    }

    @Override
    public void setBackgroundColor(Color color) {
        area.setBackground(color);
    }

    /** A highlight of the markup model: the Swing highlight's range follows edits of the text. */
    private static final class Highlight implements RangeHighlighter {
        private final Object tag;

        Highlight(Object tag) {
            this.tag = tag;
        }

        @Override
        public int getStartOffset() {
            return ((Highlighter.Highlight) tag).getStartOffset();
        }

        @Override
        public int getEndOffset() {
            return ((Highlighter.Highlight) tag).getEndOffset();
        }
    }

    /** Paints the background of the attributes, then their effects (boxes, strike-outs, underlines). */
    private static final class Painter extends DefaultHighlighter.DefaultHighlightPainter {
        private final TextAttributes attributes;

        Painter(TextAttributes attributes) {
            super(attributes.getBackgroundColor());
            this.attributes = attributes;
        }

        @Override
        public Shape paintLayer(Graphics g, int offs0, int offs1, Shape bounds, JTextComponent c, View view) {
            Shape shape = super.paintLayer(g, offs0, offs1, bounds, c, view);
            if (shape != null) {
                Rectangle r = shape.getBounds();
                attributes.forEachEffect((type, color) -> {
                    g.setColor(color);
                    // Rounded and wider boxes come out as plain rectangles here, unlike IntelliJ,
                    // which rounds or widens them.
                    if (type == EffectType.BOXED || type == EffectType.ROUNDED_BOX || type == EffectType.SLIGHTLY_WIDER_BOX
                            || type == EffectType.SEARCH_MATCH) {
                        g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
                    } else if (type == EffectType.STRIKEOUT) {
                        g.drawLine(r.x, r.y + r.height / 2, r.x + r.width, r.y + r.height / 2);
                    } else {
                        // Any other effect, wave underscores and dotted lines included, becomes a
                        // straight line along the bottom, where IntelliJ draws the wave or the
                        // dots.
                        g.drawLine(r.x, r.y + r.height - 1, r.x + r.width, r.y + r.height - 1);
                    }
                });
            }
            return shape;
        }
    }

    /** The row header: line numbers, and room for the line markers and folding outline when shown. */
    private final class Gutter extends JComponent {
        @Override
        public Dimension getPreferredSize() {
            FontMetrics metrics = area.getFontMetrics(area.getFont());
            // Line markers and the folding outline only reserve blank width, 12 and 10 pixels;
            // unlike IntelliJ, no gutter icons or fold marks are painted.
            int width = (settings.isLineNumbersShown() ? metrics.stringWidth(String.valueOf(area.getLineCount())) + 8 : 0)
                    + (settings.isLineMarkerAreaShown() ? 12 : 0) + (settings.isFoldingOutlineShown() ? 10 : 0);
            return new Dimension(width, area.getPreferredSize().height);
        }

        @Override
        protected void paintComponent(Graphics g) {
            if (settings.isLineNumbersShown()) {
                FontMetrics metrics = area.getFontMetrics(area.getFont());
                Rectangle clip = g.getClipBounds();
                int height = metrics.getHeight();
                int last = Math.min(area.getLineCount(), (clip.y + clip.height) / height + 1);
                g.setColor(Color.GRAY);
                for (int line = clip.y / height; line < last; line++) {
                    g.drawString(String.valueOf(line + 1), 4, area.getInsets().top + line * height + metrics.getAscent());
                }
            }
        }
    }
}
