/*
 * Analyses the commits selected in the VCS log for test points and writes the report to the
 * Version Control console. actionPerformed reads the VCS and log from the event. While the
 * firstTipsOfVcsLog setting is on, it shows a tip dialog whose do-not-ask callback starts the run;
 * otherwise it calls runAnalysis directly. runAnalysis collects the changed members of Git commits
 * in a background task, scans their references, formats the result in a read action and logs it on
 * the event thread. Success or failure is recorded through ActivityRecorder under a key from
 * buildCacheKey, and subclasses replace runAnalysis to reuse the rest of this flow.
 */
package com.sydetix.plugins.xquality.actions;

import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DoNotAskOption;
import com.intellij.openapi.ui.MessageDialogBuilder;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vcs.VcsDataKeys;
import com.intellij.openapi.vcs.VcsKey;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMember;
import com.intellij.ui.EditorNotificationPanel;
import com.intellij.ui.content.Content;
import com.intellij.vcs.log.CommitId;
import com.intellij.vcs.log.VcsLog;
import com.intellij.vcs.log.VcsLogDataKeys;
import com.sydetix.plugins.xquality.code.XpUserSession;
import com.sydetix.plugins.xquality.data.ReferenceResult;
import com.sydetix.plugins.xquality.log.NotificationLogger;
import com.sydetix.plugins.xquality.services.ActivityRecorder;
import com.sydetix.plugins.xquality.services.ChangedMemberFinder;
import com.sydetix.plugins.xquality.services.ReferenceService;
import com.sydetix.plugins.xquality.settings.AppSettingsState;
import com.sydetix.plugins.xquality.ui2.DevAssistantFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

public class VcsLogTestPointAction extends BaseAction implements DumbAware {
    static final NotificationLogger LOG = new NotificationLogger(VcsLogTestPointAction.class);

    public void actionPerformed(@NotNull final AnActionEvent e) {
        final Project project = e.getProject();
        VcsKey vcs = VcsDataKeys.VCS.getData(e.getDataContext());
        VcsLog log = VcsLogDataKeys.VCS_LOG.getData(e.getDataContext());
        // Without a VCS log or VCS key in the data context, neither the dialog nor the analysis
        // starts.
        if (log == null || vcs == null) {
            return;
        }

        // 第一次提示
        if (AppSettingsState.getInstance().firstTipsOfVcsLog) {
            MessageDialogBuilder.okCancel("使用提示", getTipMessage())
                    .yesText("确定")
                    .noText("取消")
                    .icon(Messages.getInformationIcon())
                    .doNotAsk(new DoNotAskOption() {
                @Override
                public boolean isToBeShown() {
                    return true;
                }

                @Override
                public void setToBeShown(boolean toBeShown, int exitCode) {
                    // Ticking the box clears firstTipsOfVcsLog, so later invocations skip the
                    // dialog. The setting is cleared before the exit-code check, so it stays
                    // cleared even when the run is skipped.
                    if (!toBeShown) {
                        AppSettingsState.getInstance().firstTipsOfVcsLog = false;
                    }
                    // An exit code of -1 returns without starting the analysis.
                    if (exitCode == -1) {
                        return;
                    }
                    // From this dialog path, the analysis starts only here, inside the do-not-ask
                    // callback.
                    runAnalysis(project, vcs, log);
                }

                @Override
                public boolean canBeHidden() {
                    return true;
                }

                @Override
                public boolean shouldSaveOptionsOnCancel() {
                    return false;
                }

                @Override
                public @NotNull
                @NlsContexts.Checkbox String getDoNotShowMessage() {
                    return "不再提示";
                }
            }).ask(project);
            // Returning right after the dialog keeps runAnalysis from being called a second time
            // on this path.
            return;
        }

        runAnalysis(project, vcs, log);
    }

    @NotNull
    private static String getTipMessage() {
        return "请确保选择的分支与Head指向的分支一致，否则会导致分析结果不准确\n\n" +
                "项目越大，变更文件越多，所需时间越长";
    }

    /**
     * @param project 项目
     * @param vcs     vcs类型 "Git" "HG"
     * @param log     vcs log
     */
    public void runAnalysis(final Project project, VcsKey vcs, VcsLog log) {

        // The start message is written from the calling thread before the background task is
        // queued.
        logToConsole(project, "开始分析，过程可能比较耗时...\n");

        List<CommitId> commits = log.getSelectedCommits();
        HashMap<PsiClass, List<PsiMember>> map = new HashMap<>();

        // On success the report text is logged on the event thread with the default modality.
        // recordAnalysis runs on the background thread and marks the run successful.
        Consumer<String> updateWhenSuccess = (text) -> {
            ApplicationManager.getApplication().invokeLater(
                    () -> logToConsole(project, text),
                    ModalityState.defaultModalityState());
            ActivityRecorder.recordAnalysis(project, buildCacheKey(project, commits), true);
        };

        // The true argument makes the task cancellable. Its finally block stops the indicator only
        // if it is still running, matching the conditional start.
        ProgressManager.getInstance().run(new Task.Backgroundable(project, "VcsLog analytics", true) {
            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                indicator.setIndeterminate(true);
                indicator.setText("Dev Assistant analysing...");
                if (!indicator.isRunning()) {
                    indicator.start();
                }
                try {
                    // Change finding and the report read PSI in read actions of their own; the scan
                    // takes one per member, so pending write actions do not wait for the whole run.
                    long start = System.currentTimeMillis();
                    if (vcs.getName().contentEquals("Git")) {
                        // Only Git repositories fill the map. For HG, the empty map still goes
                        // through the scan and produces a report.
                        map.putAll(ReadAction.compute(() -> ChangedMemberFinder.getChangedMembersOfCommits(project, commits)));
                    } else if (vcs.getName().contentEquals("HG")) { // HG 仓库不做分析
                    }
                    LOG.trace("listDiffClazzAndMembersOfJava all commit take " + (System.currentTimeMillis() - start) + "ms");
                    ReadAction.run(() -> map.entrySet().stream().forEach(it ->
                            LOG.trace(it.getKey() + " : " + it.getValue())
                    ));

                    ReferenceResult result = ReferenceService.scanReferences(project, map);
                    LOG.trace("analyseTestPoint all commit take " + (System.currentTimeMillis() - start) + "ms");

                    // Formatting the result reads PSI, so it runs in a read action of its own
                    // before the text is handed to the success callback.
                    updateWhenSuccess.accept(ReadAction.compute(result::getPrettyFormatMessage));
                } catch (Exception e) {
                    EditorNotificationPanel panel = new EditorNotificationPanel();
                    // An IOException prompts the user to check that a .git directory exists. Other
                    // exceptions show only their message in a new Dev Assistant tab.
                    if (e instanceof IOException) {
                        panel.setText("Oops!发生意外: 请确认目录下存在是否有.git，" + e.getMessage());
                    } else {
                        panel.setText("Oops!发生意外: " + e.getMessage());
                    }
                    ApplicationManager.getApplication().invokeLater(() -> DevAssistantFactory.addContentTab(project, panel, "VcsLog analytics"));
                    // A failure is recorded with false under the commit key plus the exception
                    // message, for example "app:a1,b2,, 发生意外: msg".
                    ActivityRecorder.recordAnalysis(project, buildCacheKey(project, commits) + ", 发生意外: " + e.getMessage(), false);
                } finally {
                    if (indicator.isRunning()) indicator.stop();
                }
            }
        });
    }

    static void logToConsole(Project project, String message) {
        // Every message also brings the Version Control tool window forward through showConsole.
        ProjectLevelVcsManager.getInstance(project).addMessageToConsoleWindow(message, ConsoleViewContentType.SYSTEM_OUTPUT);
        showConsole(project);
    }

    /**
     * @param project 项目
     * @param commits 分析的commitId，包含在key计算中
     * @return 分析记录的key
     */
    protected static String buildCacheKey(Project project, List<CommitId> commits) {
        // The key is the project name, a colon, then each commit hash followed by a comma. Project
        // "app" with commits a1 and b2 gives "app:a1,b2,", and no commits gives "app:".
        StringBuilder key = new StringBuilder(project.getName()).append(":");
        commits.forEach(it ->
                key.append(it.getHash()).append(",")
        );
        return key.toString();
    }

    private static void showConsole(Project project) {
        ToolWindow tw = ToolWindowManager.getInstance(project).getToolWindow("Version Control");
        // Returns quietly when the project has no "Version Control" tool window.
        if (tw == null)
            return;
        tw.activate(null);
        // the console makes its "Console" tab later, on the event thread, at the first message
        Content console = tw.getContentManager().findContent("Console");
        // On the first message the tab may not exist yet, so findContent can return null and focus
        // is skipped.
        if (console != null) {
            console.getComponent().requestFocus();
        }
    }

    @Override
    public void update(AnActionEvent e) {
        // Hidden, not just disabled, whenever XpUserSession reports no valid session.
        e.getPresentation().setVisible(XpUserSession.isSessionValid());
    }
}
