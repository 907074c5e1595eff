package com.intellij.ide.hierarchy;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.ui.content.Content;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Stand-in for the IntelliJ IDE's HierarchyBrowserBase: the panel of a hierarchy view and the tab
 * that shows it. There is no indexing in the stand-in IDE, so it works in dumb mode.
 */
public abstract class HierarchyBrowserBase extends JPanel implements HierarchyBrowser, Disposable, DumbAware {
    protected final Project myProject;
    protected Content myContent;
    private boolean myDisposed;

    protected HierarchyBrowserBase(Project project) {
        super(new BorderLayout());
        myProject = project;
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    @Override
    public void setContent(Content content) {
        myContent = content;
    }

    public boolean isDisposed() {
        return myDisposed;
    }

    @Override
    public void dispose() {
        myDisposed = true;
    }
}
