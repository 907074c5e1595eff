/*
 * Runs an API-permission analysis over the commits selected in the VCS log and shows the outcome
 * as a table in a Dev Assistant tab. actionPerformed, the first-use tip dialog and buildCacheKey
 * are inherited from VcsLogTestPointAction, so this subclass changes only runAnalysis and
 * visibility. runAnalysis fills a class-to-members map from the selected Git commits inside a
 * background task and scans API references from that map. It then passes the ReferenceResult to
 * the event thread, where showPermissionTable builds the table. Any exception becomes a
 * notification-panel tab plus a failure record keyed by project name and commit hashes.
 */
package com.sydetix.plugins.xquality.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.VcsKey;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMember;
import com.intellij.ui.EditorNotificationPanel;
import com.intellij.vcs.log.CommitId;
import com.intellij.vcs.log.VcsLog;
import com.sydetix.plugins.xquality.code.XpUserSession;
import com.sydetix.plugins.xquality.data.APIPermissionConfigTable;
import com.sydetix.plugins.xquality.data.ReferenceResult;
import com.sydetix.plugins.xquality.log.NotificationLogger;
import com.sydetix.plugins.xquality.services.ActivityRecorder;
import com.sydetix.plugins.xquality.services.ChangedMemberFinder;
import com.sydetix.plugins.xquality.services.ReferenceService;
import com.sydetix.plugins.xquality.ui2.DevAssistantFactory;
import com.sydetix.plugins.xquality.ui2.ReviewTablePanel;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

public class VcsLogApiPermissionAction extends VcsLogTestPointAction {
    static final NotificationLogger LOG = new NotificationLogger(
            VcsLogApiPermissionAction.class);

    private static String getTipMessage() {
        return "请确保选择的分支与当前分支，否则会导致分析结果不准确\n\n项目越大，变更文件越多，分析所需时间越长\n\n仅包含新增接口";
    }

    /**
     * @param project 项目
     * @param vcs     vcs类型 "Git" "HG"
     * @param log     vcs log
     */
    @Override
    public final void runAnalysis(final Project project, VcsKey vcs, VcsLog log) {
        Application application = ApplicationManager.getApplication();
        // The callback is invoked on the background thread but defers building the table to
        // invokeLater, because Swing components must be created on the event dispatch thread.
        Consumer<ReferenceResult> updateWhenSuccess = (result) -> application.
                invokeLater(() -> showPermissionTable(project, result));

        // The selection is read when runAnalysis is called, before the task starts. The map is
        // filled only inside the task.
        List<CommitId> commits = log.getSelectedCommits();
        HashMap<PsiClass, List<PsiMember>> map = new HashMap<>();

        ProgressManager.getInstance().run(
                new Task.Backgroundable(project, "开始分析，过程可能比较耗时...", true) {
                    @Override
                    public void run(@NotNull ProgressIndicator indicator) {
                        indicator.setIndeterminate(true);
                        indicator.setText("Dev Assistant analysing...");
                        // start is called only if the indicator is not already running, and the
                        // finally block stops it only if it still runs, so the two calls stay
                        // paired.
                        if (!indicator.isRunning()) {
                            indicator.start();
                        }
                        try {
                            // Change finding reads PSI in a read action of its own; the API
                            // scan takes one per member, so pending write actions do not wait
                            // for the whole run.
                            // Only Git repositories fill the map; for HG the scan runs on an
                            // empty map.
                            if (vcs.getName().contentEquals("Git")) {
                                map.putAll(ReadAction.compute(() -> ChangedMemberFinder.getChangedMembersOfCommits(
                                        project,
                                        commits)));
                            } else if (vcs.getName().contentEquals("HG")) {
                                // HG 仓库不做分析
                            }
                            // The debug dump runs under a read lock because it turns PSI classes
                            // and members into strings.
                            ReadAction.run(() -> map.entrySet().stream().forEach(it -> LOG.debug(
                                    it.getKey() + " : " + it.getValue())
                            ));

                            // An empty map, as for HG repositories, is still passed to the scan.
                            ReferenceResult result = ReferenceService.scanApiReferences(
                                    project, map);
                            // On success nothing is recorded through ActivityRecorder. Only the
                            // failure path below records an outcome.
                            updateWhenSuccess.accept(result);
                        } catch (Exception e) {
                            EditorNotificationPanel panel = new EditorNotificationPanel();
                            // An IOException prompts the user to check that a .git directory
                            // exists. Other exceptions show only their message.
                            if (e instanceof IOException) {
                                panel.setText("Oops!发生意外: 请确认目录下存在是否有.git，" + e.getMessage());
                            } else {
                                panel.setText("Oops!发生意外: " + e.getMessage());
                            }
                            application.invokeLater(() -> DevAssistantFactory.addContentTab(project, panel, "提交记录的接口权限配置"));
                            // The failure key comes from buildCacheKey, for example "app:a1,b2,"
                            // followed by ", 发生意外: " and the exception message.
                            ActivityRecorder.recordFailure(project,
                                    buildCacheKey(project, commits) + ", 发生意外: " + e.getMessage());
                        } finally {
                            if (indicator.isRunning()) {
                                indicator.stop();
                            }
                        }
                    }
                });
    }

    @Override
    public void update(AnActionEvent e) {
        // The action is hidden, not just disabled, whenever XpUserSession reports no valid
        // session.
        e.getPresentation().setVisible(XpUserSession.isSessionValid());
    }

    private void showPermissionTable(Project project, ReferenceResult result) {
        // Runs on the event thread through updateWhenSuccess. The table component is wrapped in
        // ReviewTablePanel and opened under the same tab title used for errors.
        APIPermissionConfigTable table = new APIPermissionConfigTable(result, 10, 10);
        DevAssistantFactory.addContentTab(
                project, new ReviewTablePanel(table.getTable()), "提交记录的接口权限配置");
    }
}
