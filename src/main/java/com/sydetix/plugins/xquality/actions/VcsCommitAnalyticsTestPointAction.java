/*
 * Commit-dialog action that collects the selected Java changes and opens CommitTemplateDialog to
 * rewrite the commit message. It finds the commit panel from the event and keeps selected changes
 * that are not moves, renames or replacements and whose file type is Java. On a pooled thread it
 * asks findImpactedTests for text about those files. Back on the UI thread it opens the dialog
 * with the current message plus that text, and on OK writes the dialog's built message to the
 * panel.
 */
package com.sydetix.plugins.xquality.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.vcs.CheckinProjectPanel;
import com.intellij.openapi.vcs.CommitMessageI;
import com.intellij.openapi.vcs.VcsDataKeys;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.ui.Refreshable;
import com.sydetix.plugins.xquality.log.NotificationLogger;
import com.sydetix.plugins.xquality.ui2.CommitTemplateDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 提交代码时根据变更的java文件打开提交信息对话框
 */
public class VcsCommitAnalyticsTestPointAction extends BaseAction implements DumbAware {
    private static final NotificationLogger logger =
            new NotificationLogger(VcsCommitAnalyticsTestPointAction.class);

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        // 获取再当前上下文的文本编辑窗口事实类对象
        CommitMessageI commitMessagePanel = e == null ? null : getVcsCommitMessagePanel(e);
        final Project project = e.getProject();

        // Only a CheckinProjectPanel offers the selected changes and message used below; any other
        // panel, or none, leaves the action without effect.
        if (commitMessagePanel instanceof CheckinProjectPanel) {
            final CheckinProjectPanel panel = (CheckinProjectPanel) commitMessagePanel;

            List<Change> changedFiles = new ArrayList<>();
            List<Change> selectedChanges = panel.getSelectedChanges().stream().toList();
            selectedChanges.stream().forEach(new Consumer<Change>() {
                @Override
                public void accept(Change change) {
                    // Moved, renamed and replaced changes are dropped even when they are Java
                    // files, and a change with no virtual file is never kept.
                    if (change.isMoved() || change.isRenamed() || change.isIsReplaced()) {
                        return;
                    }
                    // 过滤掉非java文件
                    if (change.getVirtualFile() != null
                            && change.getVirtualFile().getFileType() != null
                            && change.getVirtualFile()
                            .getFileType()
                            .getName()
                            .equalsIgnoreCase("Java")) {
                        changedFiles.add(change);
                    }
                }
            });
            Application app = ApplicationManager.getApplication();
            // With no Application instance the action does nothing.
            if (app != null) {
                app.executeOnPooledThread(
                                () -> {
                                    // The empty check runs on the pooled thread, so no dialog
                                    // opens when no Java file is selected.
                                    if (changedFiles.isEmpty()) {
                                        logger.showProjectInfo(project, "请先选择要提交的文件");
                                        return;
                                    }
                                    // findImpactedTests runs off the UI thread; a null result
                                    // leaves the dialog without the extra section.
                                    String impactedTests = CommitTemplateDialog.findImpactedTests(project, changedFiles);
                                    // show blocks until the modal dialog closes, and the panel's
                                    // message is replaced only on OK.
                                    app.invokeLater(() -> {
                                        CommitTemplateDialog commitMessageDialog = new CommitTemplateDialog(panel,
                                                panel.getCommitMessage());
                                        if (impactedTests != null) {
                                            commitMessageDialog.appendSection(impactedTests);
                                        }
                                        commitMessageDialog.show();
                                        if (commitMessageDialog.getExitCode() == DialogWrapper.OK_EXIT_CODE) {
                                            panel.setCommitMessage(commitMessageDialog.form.buildCommitMessage());
                                        }
                                    });
                                });
            }
        }
    }

    /**
     * Prefers the Refreshable panel when it is also a CommitMessageI, otherwise falls back to the
     * commit message control key in the same data context.
     */
    private static CommitMessageI getVcsCommitMessagePanel(@Nullable AnActionEvent e) {
        if (e == null) return null;
        Refreshable data = Refreshable.PANEL_KEY.getData(e.getDataContext());
        if (data instanceof CommitMessageI) {
            return (CommitMessageI) data;
        } else {
            return VcsDataKeys.COMMIT_MESSAGE_CONTROL.getData(e.getDataContext());
        }
    }

    private static void noop() {
    }
}
