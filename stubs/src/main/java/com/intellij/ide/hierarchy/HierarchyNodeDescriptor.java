package com.intellij.ide.hierarchy;

import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

/**
 * Stand-in for the IntelliJ IDE's HierarchyNodeDescriptor: a node of a hierarchy tree, for a PSI
 * element, remembering its children once built.
 */
public abstract class HierarchyNodeDescriptor extends NodeDescriptor<PsiElement> {
    private final PsiElement myElement;
    private Object[] myCachedChildren;

    protected HierarchyNodeDescriptor(Project project, NodeDescriptor<?> parentDescriptor, PsiElement element, boolean isBase) {
        super(project, parentDescriptor);
        myElement = element;
    }

    public PsiElement getPsiElement() {
        return myElement;
    }

    @Override
    public final PsiElement getElement() {
        return myElement;
    }

    public boolean isValid() {
        return myElement != null && myElement.isValid();
    }

    /** The children built so far, or null. */
    public final Object[] getCachedChildren() {
        return myCachedChildren;
    }

    public final void setCachedChildren(Object[] cachedChildren) {
        myCachedChildren = cachedChildren;
    }
}
