/*
 * Opens CodeGenerateDialog on a directory chosen through the IDE view, moving up one level when
 * that directory's name looks like a code-layer folder. actionPerformed needs an IDE view, a
 * chosen directory and a project, and ends silently when any of them is missing. getActionName and
 * throwArgumentNullException raise an IllegalArgumentException for null @NotNull arguments, naming
 * the parameter and method in the message.
 */
package com.sydetix.plugins.xquality.actions;

import com.intellij.ide.IdeView;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.psi.PsiDirectory;
import com.intellij.util.PlatformIcons;
import com.sydetix.plugins.xquality.ui2.CodeGenerateDialog;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public final class CodeGenerateAction extends BaseCodeGenerateAction {


    /**
     * Passes the menu text, description and class icon to BaseCodeGenerateAction.
     */
    public CodeGenerateAction() {
        super("AI生成一套Java业务代码", "创建Controller、service、mapper、dao、entity代码", PlatformIcons.CLASS_ICON);
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        // Explicit check for the @NotNull parameter; index 0 names e of actionPerformed in the
        // message.
        if (e == null) {
            throwArgumentNullException(0);
        }
        DataContext dataContext = e.getDataContext();
        IdeView view = LangDataKeys.IDE_VIEW.getData(dataContext);
        // Without an IDE view there is no directory to choose, so the action does nothing.
        if (view == null) {
            return;
        }
        Project project = CommonDataKeys.PROJECT.getData(dataContext);
        PsiDirectory directory = view.getOrChooseDirectory();
        if (directory != null && project != null) {

            // The match is on lower-cased substrings of the folder name. For example,
            // "UserService" becomes "userservice", which contains "service", so the dialog
            // receives the parent directory. A folder named "web" is kept as is.
            String folderName = directory.getVirtualFile().getName().toLowerCase();
            // 不在这几个目录下执行操作
            if (folderName.contains("controller") || folderName.contains("service")
                    || folderName.contains("dao") || folderName.contains("mapper")
                    || folderName.contains("entity") || folderName.contains("dto") || folderName.contains("entities")) {
                directory = directory.getParent();
            }

            CodeGenerateDialog controllerDialog = new CodeGenerateDialog(project, directory);
            controllerDialog.show();
        }
    }

    /**
     * Private constructor that forwards custom text, description and icon to the base class.
     */
    private CodeGenerateAction(String text, String description, Icon icon) {
        super(text, description, icon);
    }

    @NlsContexts.Command
    private static String getActionName(@NonNls @NotNull String controllerName) {
        if (controllerName == null) {
            throwArgumentNullException(1);
        }

        return "创建CRUD";
    }

    /**
     * Index 1 names parameter newName of getActionName, and any other index names e of
     * actionPerformed; the strings fill the message's %s slots in order.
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

        targetArr[1] = "com/sydetix/plugins/xquality/actions/CodeGenerateAction";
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
