package com.intellij.codeInsight.daemon;

import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

/**
 * Stand-in for the IntelliJ IDE's ProblemHighlightFilter: whether a file's problems are looked for;
 * batch runs take the physical files under the project's source roots.
 */
public abstract class ProblemHighlightFilter {
    public static boolean shouldProcessFileInBatch(PsiFile psiFile) {
        VirtualFile file = psiFile.getVirtualFile();
        return psiFile.isPhysical() && file != null
                && ProjectRootManager.getInstance(psiFile.getProject()).getFileIndex().isInSourceContent(file);
    }
}
