package com.sydetix.plugins.xquality.code;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.search.GlobalSearchScope;

/**
 * Meant to run inside a read action supplied by the caller. The name is matched as a qualified class
 * name and limited to project sources, so libraries are not searched.
 */
final class ProjectClassFinder implements Computable<PsiClass> {

    private Project project;
    private String className;

    ProjectClassFinder(Project project, String className) {
        this.project = project;
        this.className = className;
    }

    private PsiClass findClass() {
        return JavaPsiFacade.getInstance(project).findClass(className, GlobalSearchScope.projectScope(project));
    }

    @Override
    public PsiClass compute() {
        return findClass();
    }
}
