package com.sydetix.plugins.xquality.code;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.psi.PsiClass;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.PsiShortNamesCache;

/**
 * Meant to run inside a read action supplied by the caller. The name is matched as a short class
 * name through PsiShortNamesCache and limited to project sources, so libraries are not searched.
 */
final class ProjectClassFinder implements Computable<PsiClass> {

    private Project project;
    private String className;

    ProjectClassFinder(Project project, String className) {
        this.project = project;
        this.className = className;
    }

    private PsiClass findClass() {
        PsiClass[] psiClasses = PsiShortNamesCache.getInstance(project)
                .getClassesByName(className, GlobalSearchScope.projectScope(project));
        // When several classes share the name, the first one the cache returns wins.
        if (psiClasses.length > 0) {
            return psiClasses[0];
        }
        return null;
    }

    @Override
    public PsiClass compute() {
        return findClass();
    }
}
