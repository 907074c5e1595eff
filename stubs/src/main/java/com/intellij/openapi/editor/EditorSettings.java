package com.intellij.openapi.editor;

/**
 * Stand-in for the IntelliJ IDE's EditorSettings: what an editor shows besides its text. The editor
 * is told of each change.
 */
public final class EditorSettings {
    /**
     * Run after every setter, even one that keeps the old value. IntelliJ's EditorSettings is an
     * interface, not a final class built on such a callback.
     */
    private final Runnable changed;
    private boolean lineNumbersShown = true;
    private boolean lineMarkerAreaShown = true;
    private boolean foldingOutlineShown = true;
    private boolean rightMarginShown = true;
    private int additionalLinesCount = 5;
    private int additionalColumnsCount = 3;
    private boolean additionalPageAtBottom;

    public EditorSettings(Runnable changed) {
        this.changed = changed;
    }

    public boolean isLineNumbersShown() {
        return lineNumbersShown;
    }

    public void setLineNumbersShown(boolean shown) {
        lineNumbersShown = shown;
        changed.run();
    }

    public boolean isLineMarkerAreaShown() {
        return lineMarkerAreaShown;
    }

    public void setLineMarkerAreaShown(boolean shown) {
        lineMarkerAreaShown = shown;
        changed.run();
    }

    public boolean isFoldingOutlineShown() {
        return foldingOutlineShown;
    }

    public void setFoldingOutlineShown(boolean shown) {
        foldingOutlineShown = shown;
        changed.run();
    }

    public boolean isRightMarginShown() {
        return rightMarginShown;
    }

    public void setRightMarginShown(boolean shown) {
        rightMarginShown = shown;
        changed.run();
    }

    public int getAdditionalLinesCount() {
        return additionalLinesCount;
    }

    public void setAdditionalLinesCount(int count) {
        additionalLinesCount = count;
        changed.run();
    }

    public int getAdditionalColumnsCount() {
        return additionalColumnsCount;
    }

    public void setAdditionalColumnsCount(int count) {
        additionalColumnsCount = count;
        changed.run();
    }

    public boolean isAdditionalPageAtBottom() {
        return additionalPageAtBottom;
    }

    public void setAdditionalPageAtBottom(boolean add) {
        additionalPageAtBottom = add;
        changed.run();
    }
}
