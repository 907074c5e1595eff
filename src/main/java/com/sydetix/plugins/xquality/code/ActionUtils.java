package com.sydetix.plugins.xquality.code;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.impl.ActionButton;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

import java.awt.Dimension;

/**
 * Helpers for actions: what an action event points at, and toolbar-style buttons.
 */
public final class ActionUtils {
    public static Project getProject(AnActionEvent e) {
        return e.getProject();
    }

    public static PsiFile getPsiFile(AnActionEvent e) {
        return e.getData(CommonDataKeys.PSI_FILE);
    }

    /**
     * A toolbar-style button that runs the action when clicked.
     */
    public static ActionButton createActionButton(AnAction action) {
        return new ActionButton(action, action.getTemplatePresentation(), "toolbar", new Dimension(24, 24));
    }
}
