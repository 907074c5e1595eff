package com.intellij.ui;

/** Stand-in for the IntelliJ IDE's OnePixelSplitter: a JBSplitter with a thin divider. */
public class OnePixelSplitter extends JBSplitter {
    public OnePixelSplitter(boolean vertical, float proportion) {
        super(vertical, null, proportion);
        setDividerSize(1);
    }
}
