package com.intellij.psi.search;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiJavaFile;
import standin.ProjectJavaFiles;
import standin.Services;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the IntelliJ IDE's PsiShortNamesCache: finds classes by short name. Instead of an index
 * it walks the project's Java files.
 */
public final class PsiShortNamesCache {
    private final Project project;

    private PsiShortNamesCache(Project project) {
        this.project = project;
    }

    public static PsiShortNamesCache getInstance(Project project) {
        return Services.project(project, PsiShortNamesCache.class, () -> new PsiShortNamesCache(project));
    }

    /** Top-level and nested classes of that name in the scope's files. */
    public PsiClass[] getClassesByName(String name, GlobalSearchScope scope) {
        List<PsiClass> found = new ArrayList<>();
        for (PsiJavaFile file : ProjectJavaFiles.of(project)) {
            if (scope.contains(file.getVirtualFile())) {
                collect(file.getClasses(), name, found);
            }
        }
        return found.toArray(PsiClass.EMPTY_ARRAY);
    }

    private static void collect(PsiClass[] classes, String name, List<PsiClass> found) {
        for (PsiClass psiClass : classes) {
            if (name.equals(psiClass.getName())) {
                found.add(psiClass);
            }
            collect(psiClass.getInnerClasses(), name, found);
        }
    }
}
