package com.intellij.ide.hierarchy;

import com.intellij.ui.content.Content;

import javax.swing.JComponent;

/**
 * Stand-in for the IntelliJ IDE's HierarchyBrowser: a hierarchy view shown in a tab of the Hierarchy
 * tool window.
 */
public interface HierarchyBrowser {
    JComponent getComponent();

    void setContent(Content content);
}
