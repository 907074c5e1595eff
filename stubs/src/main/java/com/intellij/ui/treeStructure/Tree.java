package com.intellij.ui.treeStructure;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

/** Stand-in for the IntelliJ IDE's Tree: a plain JTree. */
public class Tree extends JTree {
    public Tree() {
    }

    public Tree(TreeModel model) {
        super(model);
    }
}
