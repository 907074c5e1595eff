package com.intellij.ide.projectView.impl.nodes;

import com.intellij.psi.PsiDirectory;

/**
 * Stand-in for the IntelliJ IDE's PsiDirectoryNode: the project view's node of a directory.
 */
public class PsiDirectoryNode {
    private final PsiDirectory value;

    public PsiDirectoryNode(PsiDirectory value) {
        this.value = value;
    }

    public PsiDirectory getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value.getName();
    }
}
