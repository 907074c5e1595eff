package com.intellij.util.ui.tree;

import javax.swing.JTree;

/** Stand-in for the IntelliJ IDE's TreeUtil: tree helpers the plug-in calls. */
public final class TreeUtil {
    private TreeUtil() {
    }

    public static void expandAll(JTree tree) {
        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }
    }
}
