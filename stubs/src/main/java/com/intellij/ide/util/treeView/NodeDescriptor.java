package com.intellij.ide.util.treeView;

import com.intellij.openapi.project.Project;

/**
 * Stand-in for the IntelliJ IDE's NodeDescriptor: what a tree node shows, with its parent node.
 */
public abstract class NodeDescriptor<E> {
    protected final Project myProject;
    private final NodeDescriptor<?> myParentDescriptor;

    protected NodeDescriptor(Project project, NodeDescriptor<?> parentDescriptor) {
        myProject = project;
        myParentDescriptor = parentDescriptor;
    }

    public NodeDescriptor<?> getParentDescriptor() {
        return myParentDescriptor;
    }

    public abstract E getElement();
}
