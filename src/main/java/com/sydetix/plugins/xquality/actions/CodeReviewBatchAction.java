/*
 * Context-menu action that reviews every file under a chosen directory. It runs a cancellable
 * background task that, inside one read action, walks the directory tree into a list and passes
 * the files to reviewFiles. A single file goes straight to the interactive review in
 * CodeReviewBase. Any other count is handed to CodeReviewBackgroundManager as a batch and
 * announced with a notification. The action is visible only while the user session is valid.
 */
package com.sydetix.plugins.xquality.actions;

import com.intellij.ide.IdeView;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.sydetix.plugins.xquality.code.PsiUtils;
import com.sydetix.plugins.xquality.code.XpUserSession;
import com.sydetix.plugins.xquality.listeners.CodeReviewBackgroundManager;
import com.sydetix.plugins.xquality.log.NotificationLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * 对选中目录下的所有文件进行批量代码评审
 */
public class CodeReviewBatchAction extends BaseAction {
    private static final NotificationLogger LOG = new NotificationLogger(CodeReviewBatchAction.class);

    @Override
    public void actionPerformed(@NotNull AnActionEvent event) {
        final DataContext dataContext = event.getDataContext();
        IdeView view = LangDataKeys.IDE_VIEW.getData(dataContext);
        if (view == null) return;
        Project project = CommonDataKeys.PROJECT.getData(dataContext);
        PsiDirectory directory = view.getOrChooseDirectory();
        // Without both a directory and a project there is nothing to review, so the action returns
        // quietly.
        if (directory == null || project == null) return;
        ProgressManager.getInstance().run(new Task.Backgroundable(project, "AI batch analysing...", true) {
            public final void run(@NotNull ProgressIndicator indicator) {
                indicator.setIndeterminate(true);
                indicator.setText("AI batch analysing...");
                if (!indicator.isRunning()) {
                    indicator.start();
                }

                // 递归遍历目录，收集所有文件
                ReadAction.run(() -> {
                    // PSI directories and files may only be read with read access, so both the
                    // walk and the PsiFile-to-VirtualFile mapping happen inside this read action.
                    List<PsiFile> files = new ArrayList<>();
                    collectFiles(project, directory, files);
                    reviewFiles(project, List.of(files.stream()
                            .map(PsiFile::getVirtualFile)
                            .toArray(VirtualFile[]::new)));
                });
            }
        });
    }


    /**
     * 递归收集目录及其子目录下的文件
     */
    final void collectFiles(Project project, PsiDirectory directory, List<PsiFile> files) {
        // The walk is depth-first, and this directory's files are added before any subdirectory is
        // visited. The same list is shared across the recursion and filled in place.
        files.addAll(List.of(directory.getFiles()));
        Arrays.stream(directory.getSubdirectories()).iterator().forEachRemaining(d -> {
           collectFiles(project, d, files);
        });
    }


    protected static boolean reviewFiles(Project project, List<VirtualFile> files) {
        // A one-file selection opens the interactive review panel. If no PsiFile is found for it,
        // false is returned and nothing is queued.
        if (files.size() == 1) {
            PsiFile selected = PsiUtils.findPsiFile(project, files.get(0));
            if (selected == null) {
                return false;
            }
            CodeReviewBase.review(project, selected);
        } else {
            // 分析所有选中的文件
            ApplicationManager.getApplication().invokeLater(() -> {
                // Queueing and the notification run later on the UI thread. An empty list also
                // takes this branch, so the notification then reports 0 files.
                var backgroundManager = CodeReviewBackgroundManager.getInstance(project);
                backgroundManager.enqueueBatch(files);
                LOG.showNotification(project, "AI Code Review", files.size() + "个文件已加入分析队列，评审需要一段时间，稍后留意气泡提示。" + "\n" +
                        "如果没有提示，可能服务出现限流、故障。", true);
            });
        }
        return true;
    }

    @Override
    public void update(AnActionEvent anActionEvent) {
        anActionEvent.getPresentation().setVisible(XpUserSession.isSessionValid());
    }

}
