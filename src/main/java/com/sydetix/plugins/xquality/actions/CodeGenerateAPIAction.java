/*
 * Opens ApiGenerateDialog on a target directory, passing the current file's source text when its
 * first class is a controller. actionPerformed takes the directory from the IDE view, which may
 * ask the user to choose one, or else from the current file's folder. It shows the dialog only
 * when both a directory and a project are available. getJavaSourceText supplies the optional
 * source text, and throwArgumentNullException builds the IllegalArgumentException raised for null
 * @NotNull arguments.
 */
package com.sydetix.plugins.xquality.actions;

import com.intellij.ide.IdeView;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.util.PlatformIcons;
import com.sydetix.plugins.xquality.code.ActionUtils;
import com.sydetix.plugins.xquality.code.PsiUtils;
import com.sydetix.plugins.xquality.ui2.ApiGenerateDialog;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public final class CodeGenerateAPIAction extends BaseCodeGenerateAction{

    /**
     * Passes the menu text, description and class icon to BaseCodeGenerateAction.
     */
    public CodeGenerateAPIAction() {
        super("AI生成API定义代码", "创建/完善Controller、service代码", PlatformIcons.CLASS_ICON);
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        // Explicit check for the @NotNull parameter; index 0 makes the message name parameter e of
        // actionPerformed.
        if (e == null) {
            throwArgumentNullException(0);
        }

        DataContext dataContext = e.getDataContext();
        Project project = CommonDataKeys.PROJECT.getData(dataContext);
        IdeView view = LangDataKeys.IDE_VIEW.getData(dataContext);
        PsiFile psiFile = ActionUtils.getPsiFile(e);
        // With neither an IDE view nor a file there is no source for a directory, so nothing
        // opens.
        if (view == null && psiFile == null)
            return;
        // The view takes precedence over the file; when the view is null, psiFile is non-null here
        // because of the check above.
        PsiDirectory directory = view != null ? view.getOrChooseDirectory() : psiFile.getContainingDirectory();
        if (directory != null && project != null) {
            // getJavaSourceText may return null, in which case the dialog receives no source text.
            ApiGenerateDialog dialog = new ApiGenerateDialog(project, directory, getJavaSourceText(psiFile));
            dialog.show();
        }
    }

    /**
     * 创建API时，获取源代码定义的代码
     */
    private static String getJavaSourceText(PsiFile psiFile) {
        // instanceof also rejects null, so a missing or non-Java file yields null.
        if (!(psiFile instanceof PsiJavaFile)) {
            return null;
        }
        PsiJavaFile psiJavaFile = (PsiJavaFile) psiFile;
        PsiClass[] classes = psiJavaFile.getClasses();
        // Only the first top-level class is tested: if it is a controller the whole file text is
        // returned, even when other classes follow it.
        if (classes.length > 0) {
            if (PsiUtils.isController(classes[0])) {
                return psiFile.getText();
            }
        }
        return null;
    }

    @NlsContexts.Command
    private static String getActionName(@NonNls @NotNull String controllerName) {
        if (controllerName == null) {
            throwArgumentNullException(1);
        }

        return "创建API";
    }

    /**
     * Index 1 names parameter newName of getActionName, and any other index names e of
     * actionPerformed; the three strings fill the three %s slots of the message in order.
     */
    private static void throwArgumentNullException(int index) {
        String[] targetArr = new String[3];
        switch(index) {
            case 1:
                targetArr[0] = "newName";
                break;
            default:
                targetArr[0] = "e";
        }

        targetArr[1] = "com/sydetix/plugins/xquality/actions/CodeGenerateAPIAction";
        switch(index) {
            case 1:
                targetArr[2] = "getActionName";
                break;
            default:
                targetArr[2] = "actionPerformed";
        }

        throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", (Object[]) targetArr));
    }
}
