package com.intellij.ui;

import javax.swing.JComponent;
import javax.swing.JSplitPane;

/**
 * Stand-in for the IntelliJ IDE's JBSplitter: two components split top/bottom (vertical) or
 * left/right, the first getting the given proportion of the room when first laid out.
 */
public class JBSplitter extends JSplitPane {
    private final float proportion;
    private boolean placed;

    public JBSplitter(boolean vertical, String proportionKey, float proportion) {
        super(vertical ? VERTICAL_SPLIT : HORIZONTAL_SPLIT);
        this.proportion = proportion;
        setResizeWeight(proportion);
        setBorder(null);
    }

    public void setFirstComponent(JComponent component) {
        setLeftComponent(component);
    }

    public void setSecondComponent(JComponent component) {
        setRightComponent(component);
    }

    @Override
    public void doLayout() {
        if (!placed && getWidth() > 0 && getHeight() > 0) {
            placed = true;
            setDividerLocation((double) proportion);
        }
        super.doLayout();
    }
}
