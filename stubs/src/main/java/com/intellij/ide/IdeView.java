package com.intellij.ide;

import com.intellij.psi.PsiDirectory;

import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the IntelliJ IDE's IdeView: the directories selected in a view such as the project
 * tree.
 */
public interface IdeView {
    PsiDirectory[] getDirectories();

    /** The one selected directory; when several are selected the IDE lets the user choose. */
    @Nullable
    PsiDirectory getOrChooseDirectory();
}
