/*
 * Cancellable background task that sends the files claimed by IdleListener to CodeReviewService,
 * marks their tasks REVIEWED, and raises a notification when any review comes back. Marking the
 * tasks REVIEWED here is what lets reportCompletedBatches announce a batch on a later idle tick.
 */
package com.sydetix.plugins.xquality.listeners;

import com.google.common.collect.Lists;
import com.intellij.notification.Notification;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.sydetix.plugins.xquality.data.CodeReviewTask;
import com.sydetix.plugins.xquality.services.ActivityRecorder;
import com.sydetix.plugins.xquality.services.CodeReviewService;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

final class ReviewBackgroundTask extends Task.Backgroundable {
    private List<VirtualFile> files;
    private StringBuilder scanSummary;
    private StringBuilder fileList;
    private CodeReviewBackgroundListener.IdleListener idleListener;

    ReviewBackgroundTask(CodeReviewBackgroundListener.IdleListener idleListener, Project project, String title, List<VirtualFile> files, StringBuilder scanSummary, StringBuilder fileList) {
        super(project, title, true);
        this.idleListener = idleListener;
        this.files = files;
        this.scanSummary = scanSummary;
        this.fileList = fileList;
    }

    public final void run(@NotNull ProgressIndicator indicator) {
        // Blocks this background thread until the service returns the reviews keyed by file; the
        // indicator is passed on to the service.
        Map<VirtualFile, String> reviews = CodeReviewService.getInstance().reviewFiles(idleListener.backgroundListener().project, this.files, indicator);
        this.files.forEach(file -> {
            // Looks up by canonical path, the listener's key; a task removed in the meantime is
            // skipped, and only non-blank review text flags a code smell.
            CodeReviewTask info = idleListener.backgroundListener().tasks.get(file.getCanonicalPath());
            if (info != null) {
                info.setStatus(CodeReviewTask.Status.REVIEWED);
                if (StringUtils.isNotBlank(reviews.get(file))) {
                    info.setHasCodeSmell(true);
                }

            }
        });
        // The recorded and notified counts are reviews.size(), which includes every returned
        // entry, even ones with blank text.
        ActivityRecorder.record(idleListener.backgroundListener().project, this.scanSummary + ", " + this.fileList + "，AI发现潜在严重缺陷," + reviews.size() + "个代码坏味道");
        if (reviews.isEmpty()) {
            return;
        }

        // Both actions are inner classes of IdleListener, hence the qualified new, and they share
        // the same reviews map.
        CodeReviewBackgroundListener.IdleListener.DisplayAction displayAction = idleListener.new DisplayAction("查看详情", reviews);
        CodeReviewBackgroundListener.IdleListener.IgnoreAction ignoreAction = idleListener.new IgnoreAction("忽略该问题", reviews);
        Notification notification = CodeReviewBackgroundListener.LOG.createNotificationWithActions(idleListener.backgroundListener().project, "AI发现了潜在严重缺陷", this.scanSummary + ", 有" + reviews.size() + "个潜在严重缺陷，请及时查看处理！", Lists.newArrayList(displayAction, ignoreAction));
        // The notification is handed to the actions after it is created, so DisplayAction can
        // expire it when clicked.
        displayAction.notification = notification;
        ignoreAction.notification = notification;
    }
}
