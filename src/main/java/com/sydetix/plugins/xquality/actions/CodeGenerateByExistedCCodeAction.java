/*
 * Offers a code-generation dialog seeded with the open editor's Java file when that file's name
 * marks it as a controller or an entity. update sets visibility and menu text from the lower-cased
 * file name. actionPerformed repeats the same name test to decide whether the file's text goes to
 * CodeGenerateDialog as controller text or as entity text. The dialog opens on the parent of the
 * file's directory. Implementing DumbAware lets the action run while indexes are being built.
 */
package com.sydetix.plugins.xquality.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.WriteActionAware;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.util.PlatformIcons;
import com.sydetix.plugins.xquality.ui2.CodeGenerateDialog;

import org.jetbrains.annotations.NotNull;

public final class CodeGenerateByExistedCCodeAction extends BaseAction implements WriteActionAware, DumbAware {

    /**
     * Passes default text, description and class icon to BaseAction; update replaces the text and
     * description per file.
     */
    public CodeGenerateByExistedCCodeAction() {
        super("AI生成一套Java代码", "创建Controller、service、mapper、dao、entity代码", PlatformIcons.CLASS_ICON);
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        // Explicit check for the @NotNull parameter; index 0 names update in the message.
        if (e == null) {
            throwNullArgument(0);
        }
        DataContext dataContext = e.getDataContext();
        Project project = CommonDataKeys.PROJECT.getData(dataContext);
        Editor editor = CommonDataKeys.EDITOR.getData(dataContext);
        if (editor != null) {
            PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
            // A missing or empty file returns before any visibility is set, leaving the
            // presentation as it was.
            if (psiFile == null || psiFile.getTextLength() <= 0) {
                return;
            }
            String fileName = psiFile.getName().toLowerCase();
            // The tests match substrings, and controller names are tested first.
            // UserController.java and LoginAction.java get the controller text, and
            // OrderEntity.java and UserDto.java get the entity text. A name such as
            // EntityAction.java matches both tests and counts as a controller.
            if (fileName.endsWith(".java")) {
                if (fileName.contains("controller") || fileName.contains("action")) {
                    e.getPresentation().setText("AI完善Controller及相关代码");
                    e.getPresentation().setDescription("完善创建Controller,service,mapper,dao,entity代码");
                    e.getPresentation().setVisible(true);
                    return ;
                } else if (fileName.contains("entity") || fileName.contains("dto") || fileName.contains("entities")) {
                    e.getPresentation().setText("AI完善Entity及相关代码");
                    e.getPresentation().setDescription("完善创建Controller,service,mapper,dao代码");
                    e.getPresentation().setVisible(true);
                    return ;
                }
            }
        }
        // Any other file, or no editor, hides the action.
        e.getPresentation().setVisible(false);
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        if (e == null) {
            throwNullArgument(1);
        }
        DataContext dataContext = e.getDataContext();
        Project project = CommonDataKeys.PROJECT.getData(dataContext);
        Editor editor = CommonDataKeys.EDITOR.getData(dataContext);
        if (editor == null) {
            return;
        }
        // The project is read from the same data context as the editor.
        PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
        if (psiFile == null) {
            return;
        }
        String fileName = psiFile.getName().toLowerCase();
        String controllerText = null;
        String entityText = null;
        // A .java file that matches neither name test still opens the dialog, with both texts
        // null.
        if (fileName.endsWith(".java")) {
            if (fileName.contains("controller") || fileName.contains("action")) {
                controllerText = psiFile.getText();
            } else if (fileName.contains("entity") || fileName.contains("dto") || fileName.contains("entities")) {
                entityText = psiFile.getText();
            }
            // 打开面板
            PsiDirectory directory = psiFile.getContainingDirectory().getParent();
            CodeGenerateDialog codeGenerateDialog = new CodeGenerateDialog(project, directory, controllerText, entityText);
            codeGenerateDialog.show();
        }

    }

    /**
     * The parameter named is always e; index 1 names actionPerformed and any other index names
     * update.
     */
    private static void throwNullArgument(int index) {
        String format = String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "e", "com/sydetix/plugins/xquality/actions/CodeGenerateByExistedCCodeAction", index == 1 ? "actionPerformed" : "update");

        throw new IllegalArgumentException(format);
    }
}
