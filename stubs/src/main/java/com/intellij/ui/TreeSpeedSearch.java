package com.intellij.ui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

/** Stand-in for the IntelliJ IDE's TreeSpeedSearch: speed search over the tree's visible rows (elements are TreePaths). */
public class TreeSpeedSearch extends SpeedSearchBase<JTree> {
    public TreeSpeedSearch(JTree tree) {
        super(tree);
    }

    @Override
    protected List<Object> getAllElements() {
        List<Object> paths = new ArrayList<>();
        for (int i = 0; i < myComponent.getRowCount(); i++) {
            paths.add(myComponent.getPathForRow(i));
        }
        return paths;
    }

    @Override
    protected int getSelectedIndex() {
        return myComponent.getLeadSelectionRow();
    }

    @Override
    protected void selectElement(Object element) {
        myComponent.setSelectionPath((TreePath) element);
        myComponent.scrollPathToVisible((TreePath) element);
    }

    @Override
    protected String getElementText(Object element) {
        return String.valueOf(((TreePath) element).getLastPathComponent());
    }
}
