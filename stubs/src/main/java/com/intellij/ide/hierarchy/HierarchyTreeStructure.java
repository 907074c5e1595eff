package com.intellij.ide.hierarchy;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.ArrayUtilRt;

/**
 * Stand-in for the IntelliJ IDE's HierarchyTreeStructure: the nodes of a hierarchy tree, built on
 * demand from the base node down and kept in their descriptors.
 */
public abstract class HierarchyTreeStructure {
    public static final String SCOPE_PROJECT = "Production";
    public static final String SCOPE_ALL = "All";
    public static final String SCOPE_CLASS = "This Class";
    protected final Project myProject;
    protected HierarchyNodeDescriptor myBaseDescriptor;

    protected HierarchyTreeStructure(Project project, HierarchyNodeDescriptor baseDescriptor) {
        myProject = project;
        myBaseDescriptor = baseDescriptor;
    }

    public final HierarchyNodeDescriptor getBaseDescriptor() {
        return myBaseDescriptor;
    }

    public final Object[] getChildElements(Object element) {
        HierarchyNodeDescriptor descriptor = (HierarchyNodeDescriptor) element;
        if (descriptor.getCachedChildren() == null) {
            descriptor.setCachedChildren(descriptor.isValid() ? buildChildren(descriptor) : ArrayUtilRt.EMPTY_OBJECT_ARRAY);
        }
        return descriptor.getCachedChildren();
    }

    protected abstract Object[] buildChildren(HierarchyNodeDescriptor descriptor);

    /** The project's files, all files, or only the class itself. */
    protected SearchScope getSearchScope(String scopeType, PsiElement thisClass) {
        // Only three scope names are known here, and any other name gives all files. "Production"
        // maps to the whole project, tests included, whereas the IDE limits it to non-test sources
        // and also has a test scope and named scopes.
        if (SCOPE_CLASS.equals(scopeType)) {
            return new LocalSearchScope(thisClass);
        }
        return SCOPE_PROJECT.equals(scopeType) ? GlobalSearchScope.projectScope(myProject) : GlobalSearchScope.allScope(myProject);
    }

    public String formatBaseElementText() {
        return String.valueOf(myBaseDescriptor);
    }
}
