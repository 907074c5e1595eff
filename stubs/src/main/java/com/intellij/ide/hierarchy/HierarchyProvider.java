package com.intellij.ide.hierarchy;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.psi.PsiElement;

/**
 * Stand-in for the IntelliJ IDE's HierarchyProvider: finds the element a hierarchy is shown for.
 */
public interface HierarchyProvider {
    PsiElement getTarget(DataContext dataContext);
}
