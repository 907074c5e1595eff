package com.intellij.ide.hierarchy.call;

import com.intellij.ide.hierarchy.CallHierarchyBrowserBase;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiMethod;

/**
 * Stand-in for the IntelliJ IDE's Java CallHierarchyBrowser: the call hierarchy view of a Java method;
 * subclasses give the tree structures.
 */
public abstract class CallHierarchyBrowser extends CallHierarchyBrowserBase {
    public CallHierarchyBrowser(Project project, PsiMember method) {
        super(project, method);
    }

    @Override
    protected boolean isApplicableElement(PsiElement element) {
        return element instanceof PsiMethod;
    }
}
