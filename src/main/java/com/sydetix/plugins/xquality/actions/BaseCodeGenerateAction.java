/*
 * Base for code-generation actions that decides where they appear. update hides them for package
 * containers, for the project's base directory and for module root directories, and shows them for
 * other elements. Because startInWriteAction returns false, the platform does not start the action
 * inside a write action.
 */
package com.sydetix.plugins.xquality.actions;

import com.intellij.ide.IdeView;
import com.intellij.ide.actions.CreateFileFromTemplateDialog;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.application.WriteActionAware;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiDirectoryContainer;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiRecordHeader;
import com.intellij.util.IncorrectOperationException;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.sydetix.plugins.xquality.code.ModuleLookup;

public abstract class BaseCodeGenerateAction extends BaseAction implements WriteActionAware, DumbAware {

    public BaseCodeGenerateAction(final String text, final String description, final Icon icon) {
        super(text, description, icon);
    }

    @Override
    public void update(@NotNull final AnActionEvent event) {
        final DataContext dataContext = event.getDataContext();
        final Project project = CommonDataKeys.PROJECT.getData(dataContext);
        PsiElement element = CommonDataKeys.PSI_ELEMENT.getData(dataContext);
        // With no PSI element in the context, update returns early and leaves the presentation's
        // visibility as it already was.
        if (element == null) {
            return;
        }
        if (element instanceof PsiDirectoryContainer) {
            event.getPresentation().setVisible(false);
            return;
        }
        if (element instanceof PsiDirectory) {
            PsiDirectory directory = (PsiDirectory) element;
            // The paths are compared ignoring case, so the base directory is hidden even when its
            // path differs only in letter case.
            if (project.getBasePath().equalsIgnoreCase(directory.getVirtualFile().getPath())) {
                event.getPresentation().setVisible(false);
                return;
            }
            // A directory that is the root of any module is hidden as well.
            for (Module module : ModuleLookup.getModules(project)) {
                if (ModuleUtilCore.isModuleDir(module, directory.getVirtualFile())) {
                    event.getPresentation().setVisible(false);
                    return;
                }
            }
        }
        event.getPresentation().setVisible(true);
    }

    @Nullable
    private static PsiClass getTargetClass() throws IncorrectOperationException {
        return null;
    }

    /**
     * For a record with a header, returns the header's last child; otherwise returns the class's
     * opening brace, which can be null.
     */
    @Nullable
    private static PsiElement getNavigationElement(@NotNull final PsiClass createdElement) {
        if (createdElement.isRecord()) {
            PsiRecordHeader recordHeader = createdElement.getRecordHeader();
            if (recordHeader != null) return recordHeader.getLastChild();
        }
        return createdElement.getLBrace();
    }

    private static void postProcess(@NotNull final PsiClass createdElement) {
    }

    private static void buildDialog(@NotNull final Project project,
                                    @NotNull PsiDirectory directory,
                                    CreateFileFromTemplateDialog.@NotNull Builder builder) {
    }

    @Override
    public boolean startInWriteAction() {
        return false;
    }

    /**
     * True only when the context has a project and an IDE view with at least one directory.
     */
    private static boolean hasIdeViewDirectory(DataContext context) {
        Project project = CommonDataKeys.PROJECT.getData(context);
        IdeView view = LangDataKeys.IDE_VIEW.getData(context);
        return project != null && view != null && view.getDirectories().length != 0;
    }
}
