/*
 * Scans API references for the selected class or method, or for the first class in the current
 * file, in a cancellable background task, then shows the result as a table in a new content tab.
 * actionPerformed reads the project, file and PSI element from the event. The background task
 * builds a map from each class to the methods to scan and calls
 * ReferenceService.scanApiReferences. It then hands the result to the UI thread through
 * invokeLater, which builds the table and adds the tab. update shows the action only while
 * XpUserSession reports a valid session.
 */
package com.sydetix.plugins.xquality.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.util.PsiTreeUtil;
import com.sydetix.plugins.xquality.code.ActionUtils;
import com.sydetix.plugins.xquality.code.XpUserSession;
import com.sydetix.plugins.xquality.data.APIPermissionConfigTable;
import com.sydetix.plugins.xquality.data.ReferenceResult;
import com.sydetix.plugins.xquality.services.ReferenceService;
import com.sydetix.plugins.xquality.ui2.DevAssistantFactory;
import com.sydetix.plugins.xquality.ui2.ReviewTablePanel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class CodeAnalyticsAPIPermissionConfigAction extends BaseAction {


    /**
     * Event data is read on the invoking thread, and the background task captures the results as
     * effectively final locals.
     */
    public void actionPerformed(@NotNull AnActionEvent e) {
        Project project = ActionUtils.getProject(e);
        if (project == null) {
            return;
        }
        Application application = ApplicationManager.getApplication();
        PsiFile psiFile = ActionUtils.getPsiFile(e);
        PsiElement psiElement = e.getData(CommonDataKeys.PSI_ELEMENT);
        // The third argument makes the task cancellable from its progress indicator.
        ProgressManager.getInstance().run(new Task.Backgroundable(project, "开始分析，过程可能比较耗时...", true) {
            public void run(@NotNull ProgressIndicator indicator) {

                indicator.setIndeterminate(true);
                indicator.setText("Dev Assistant analysing...");
                if (!indicator.isRunning()) {
                    indicator.start();
                }
                // PSI is read here in read actions of their own; the scan takes one per member, so
                // pending write actions do not wait for the whole scan.
                Map<PsiClass, List<PsiMember>> scanMap = new HashMap<>();
                PsiClass psiClass = null;
                // The selected member sets the scan scope. A class is scanned whole (empty method
                // list), and a method is scanned alone under its containing class. Any other
                // member, such as a field, sets psiClass to its containing class but adds no map
                // entry.
                if (psiElement != null && psiElement instanceof PsiMember) {
                    PsiMember psiMember = (PsiMember) psiElement;
                    psiClass = ReadAction.compute(psiMember::getContainingClass);
                    if (psiElement instanceof PsiClass) {
                        psiClass = (PsiClass) psiElement;
                        scanMap.put(psiClass, List.of());
                    } else if (psiElement instanceof PsiMethod) {
                        PsiMethod psiMethod = (PsiMethod) psiElement;
                        psiClass = ReadAction.compute(psiMethod::getContainingClass);
                        scanMap.put(psiClass, List.of(psiMethod));
                    }
                } else if (psiFile != null) {
                    psiClass = ReadAction.compute(() -> PsiTreeUtil.findChildOfType(psiFile, PsiClass.class));
                    scanMap.put(psiClass, List.of());
                }
                // With no class found, for example with no member selected and no file, the task
                // ends without opening a tab.
                if (psiClass == null) {
                    return;
                }
                // Effectively final copy so the lambdas below can capture it.
                PsiClass scannedClass = psiClass;
                ReferenceResult referenceResult = ReferenceService.scanApiReferences(project, scanMap);
                // An anonymous class has no name; the tab is then named after its file.
                String tabTitle = ReadAction.compute(() -> StringUtil.notNullize(scannedClass.getName(), scannedClass.getContainingFile().getName())).replace(".java", "");
                // Swing components are built on the UI thread, so the table and the tab are
                // created inside invokeLater rather than in the background task.
                application.invokeLater(() -> {
                    APIPermissionConfigTable apiReferenceTable = new APIPermissionConfigTable(referenceResult, 10, 10);
                    DevAssistantFactory.addContentTab(project, new ReviewTablePanel(apiReferenceTable.getTable()), tabTitle + "-接口权限配置");
                });
            }
        });


    }

    /**
     * Only visibility is switched, so with an invalid session the action is hidden rather than
     * shown disabled.
     */
    @Override
    public void update(AnActionEvent e) {
        e.getPresentation().setVisible(XpUserSession.isSessionValid());
    }
}
