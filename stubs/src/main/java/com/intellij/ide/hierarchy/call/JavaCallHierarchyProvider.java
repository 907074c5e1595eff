package com.intellij.ide.hierarchy.call;

import com.intellij.codeInsight.TargetElementUtil;
import com.intellij.ide.hierarchy.HierarchyProvider;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.util.PsiTreeUtil;

/**
 * Stand-in for the IntelliJ IDE's JavaCallHierarchyProvider: the call hierarchy's target is the
 * method, field or class of the selected element, or else of the element at the editor's caret.
 */
public final class JavaCallHierarchyProvider implements HierarchyProvider {
    @Override
    public PsiElement getTarget(DataContext dataContext) {
        PsiElement element = CommonDataKeys.PSI_ELEMENT.getData(dataContext);
        Editor editor = CommonDataKeys.EDITOR.getData(dataContext);
        // The editor's own project finds the file here, and with no selected element and no editor
        // the result is null.
        if (element == null && editor != null) {
            element = TargetElementUtil.findTargetElement(editor,
                    TargetElementUtil.REFERENCED_ELEMENT_ACCEPTED | TargetElementUtil.ELEMENT_NAME_ACCEPTED);
            if (element == null) {
                PsiFile file = PsiDocumentManager.getInstance(editor.getProject()).getPsiFile(editor.getDocument());
                element = file == null ? null : file.findElementAt(editor.getCaretModel().getOffset());
            }
        }
        return PsiTreeUtil.getNonStrictParentOfType(element, PsiMethod.class, PsiField.class, PsiClass.class);
    }
}
