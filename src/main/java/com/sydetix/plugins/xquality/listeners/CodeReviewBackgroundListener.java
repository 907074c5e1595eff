/*
 * Queues files for background AI code review and runs the reviews once the IDE has been idle,
 * keeping one CodeReviewTask per canonical path in a map shared with ReviewBackgroundTask. start()
 * registers an IdleListener, and until it runs the background dispatch entry returns false.
 * Dispatch adds a task for a new non-empty code file, or resets a known task to PENDING when its
 * length changes, and skips files whose length matches a persisted reviewed record. Each idle tick
 * moves a few PENDING tasks to REVIEWING and starts a ReviewBackgroundTask, which marks them
 * REVIEWED. Batches from enqueueBatch are announced once all their tasks are REVIEWED, and
 * persistRecords saves reviewed lengths to settings.
 */
package com.sydetix.plugins.xquality.listeners;

import com.intellij.ide.IdeEventQueue;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.sydetix.plugins.xquality.data.CodeReviewTask;
import com.sydetix.plugins.xquality.services.ActivityRecorder;
import com.sydetix.plugins.xquality.ui2.DevAssistantFactory;
import com.sydetix.plugins.xquality.log.NotificationLogger;
import com.sydetix.plugins.xquality.code.CodeTextUtils;
import com.sydetix.plugins.xquality.settings.AppSettingsState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JOptionPane;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 后台AI代码检查(IDE空闲时触发)
 *
 */
public class CodeReviewBackgroundListener {
    /**
     * Shared with ReviewBackgroundTask, which uses it to build the findings notification.
     */
    static final NotificationLogger LOG = new NotificationLogger(CodeReviewBackgroundListener.class);
    /**
     * Idle time in milliseconds before the IdleListener fires; it is read only when start()
     * registers the listener.
     */
    private static int idleDelayMs = 6000;

    final Project project;

    /**
     * Tasks keyed by canonical path; ReviewBackgroundTask reads and updates entries on its
     * background thread while dispatch writes them on the EDT.
     */
    final Map<String, CodeReviewTask> tasks = new ConcurrentHashMap<>();
    /**
     * Each map holds the tasks gathered by one enqueueBatch call and stays here until
     * reportCompletedBatches sees every one of its tasks REVIEWED.
     */
    private final List<Map<String, CodeReviewTask>> batches = new ArrayList<>();

    /**
     * Set only by start(); it gates dispatchToAICodeReviewQueueByBackground but not enqueueBatch.
     */
    private boolean started = false;

    public CodeReviewBackgroundListener(Project project) {
        this.project = project;
    }


    /**
     * Each call registers a new IdleListener, so calling it twice gives two idle callbacks per
     * idle period.
     */
    public final void start() {
        started = true;

        IdleListener idleListener = new IdleListener();
        // Registration happens on the EDT, and start() blocks until it is done. The listener is
        // removed when the project is disposed.
        ApplicationManager.getApplication().invokeAndWait(() -> {
            IdeEventQueue.getInstance().addIdleListener(idleListener, idleDelayMs);
            Disposer.register(project, () -> IdeEventQueue.getInstance().removeIdleListener(idleListener));
        });
    }

    /**
     * Idle callback: reports finished batches, then claims pending tasks and hands them to a
     * single background review.
     */
    public final class IdleListener implements Runnable {
        protected IdleListener() {
        }

        @Override
        public final void run() {
            // With background review off, or no settings instance, nothing runs, not even batch
            // reporting.
            if (AppSettingsState.getInstance() == null || !AppSettingsState.getInstance().reviewBackground) {
                return;
            }

            reportCompletedBatches();

            List<VirtualFile> files = new ArrayList<>();

            // size counts claimed files and is checked before each entry, so one tick claims at
            // most six: after the sixth PENDING task size is 6 and the next entry breaks out of
            // the loop.
            int size = 0;
            for (Iterator<String> iterator = tasks.keySet().iterator(); iterator.hasNext(); ) {
                String path = iterator.next();
                CodeReviewTask info = tasks.get(path);
                if (size > 5) {
                    break;
                }

                // Tasks for deleted files are dropped through the key-set iterator, which
                // ConcurrentHashMap supports during iteration.
                if (!info.getFile().exists()) {
                    iterator.remove();
                    continue;
                }

                // Claimed tasks become REVIEWING at once, so later idle ticks skip them while the
                // background review is still running.
                if (info.getStatus() == CodeReviewTask.Status.PENDING) {
                    info.setStatus(CodeReviewTask.Status.REVIEWING);
                    size++;
                    files.add(info.getFile());
                }
            }

            if (files.isEmpty()) {
                return;
            }

            // The summary counts every task left in the map, not just the claimed ones; for
            // example, 10 tracked tasks with 3 claimed give the count 10, with three names in the
            // list below.
            StringBuilder scanSummary = new StringBuilder("扫描");
            scanSummary.append(tasks.size()).append("文件");

            // Lists each claimed file as its name and byte length, e.g. "[A.java (120), B.java
            // (48)]", for the log and the activity record.
            StringBuilder fileList = new StringBuilder("[");
            boolean first = true;
            for (VirtualFile file : files) {
                if (!first) {
                    fileList.append(", ");
                }
                first = false;
                fileList.append(file.getName())
                        .append(" (")
                        .append(file.getLength())
                        .append(")");
            }
            fileList.append("]");

            LOG.debugIn(project, "AI开始分析代码" + scanSummary + ", " + fileList);
            // Runs ReviewBackgroundTask off the EDT with a progress indicator; passing this
            // IdleListener lets the task reach the shared tasks map and create the notification
            // actions.
            ProgressManager.getInstance().run(new ReviewBackgroundTask(this, project, "XP Dev Assistant analysing...", files, scanSummary, fileList));
        }

        /**
         * Gives ReviewBackgroundTask access to the enclosing listener's project and tasks map.
         */
        final CodeReviewBackgroundListener backgroundListener() {
            return CodeReviewBackgroundListener.this;
        }

        /**
         * Notification button that opens one editor panel per reviewed file; files maps each file
         * to its review text, and ReviewBackgroundTask sets notification once the notification
         * exists.
         */
        final class DisplayAction extends NotificationAction {

            Notification notification;
            private final Map<VirtualFile, String> files;

            public DisplayAction(@Nullable @NlsContexts.NotificationContent String text, Map<VirtualFile, String> files) {
                super(text);

                this.files = files;
            }

            @Override
            public final void actionPerformed(@NotNull AnActionEvent e, final @NotNull Notification notification) {
                // Expires the notification before showing the panels, so it is gone once the
                // details are opened.
                if (this.notification != null) {
                    expireNotification();
                }

                // Files whose review text is null get no panel; each panel's title carries the
                // file name.
                ReadAction.run(() -> {
                    files.keySet().forEach(file -> {
                        String review = files.get(file);
                        if (review != null) {
                            PsiFile psiFile = ReadAction.compute(() -> PsiManager.getInstance(project).findFile(file));
                            DevAssistantFactory.createFileEditorPanel(project, "评审 -" + file.getName(), psiFile).showMessage(review);
                        }
                    });
                });
            }


            private void expireNotification() {
                if (notification != null) {
                    notification.expire();
                }
            }

            private void setNotification(Notification notification) {
                this.notification = notification;
            }

            @Override
            public final boolean isDumbAware() {
                return super.isDumbAware();
            }
        }

        /**
         * Notification button that, after confirmation, writes one activity record per reviewed
         * file.
         */
        final class IgnoreAction extends NotificationAction {
            Notification notification;
            private final Map<VirtualFile, String> files;

            public IgnoreAction(@Nullable @NlsContexts.NotificationContent String text, Map<VirtualFile, String> files) {
                super(text);

                this.files = files;
            }

            @Override
            public final void actionPerformed(@NotNull AnActionEvent e, final @NotNull Notification notification) {
                // Only Yes records each file as ignored.
                int res = JOptionPane.showConfirmDialog(null, "注意：忽略如再次打开/编辑同一个文件会触发再次扫描潜在严重缺陷", "是否忽略这些潜在严重缺陷？", JOptionPane.YES_NO_OPTION);
                if (res == JOptionPane.YES_OPTION) {
                    files.keySet().forEach(file -> {
                        ActivityRecorder.record(project, "用户忽略AI发现潜在严重缺陷：" + file + "AI发现潜在严重缺陷,");
                    });

                }
            }


            private void expireNotification() {
                if (notification != null) {
                    notification.expire();
                }
            }

            private void setNotification(Notification notification) {
                this.notification = notification;
            }

            @Override
            public final boolean isDumbAware() {
                return super.isDumbAware();
            }
        }
    }

    private void removeTask(String path) {
        tasks.remove(path);
    }

    /**
     * Replaces any task at this path with a new one already marked REVIEWING, so idle ticks, which
     * take only PENDING tasks, leave it alone until a dispatch sees its length change.
     */
    public final void enqueue(VirtualFile file) {
        CodeReviewTask task = new CodeReviewTask(file);
        task.setStatus(CodeReviewTask.Status.REVIEWING);
        tasks.put(file.getCanonicalPath(), task);
    }

    /**
     * Makes sure a task exists before marking it REVIEWED; enqueue stores one under the same key,
     * so the loop normally runs at most once.
     */
    public final void markReviewed(VirtualFile file) {
        CodeReviewTask task = tasks.get(file.getCanonicalPath());
        while (task == null) {
            enqueue(file);
            task = tasks.get(file.getCanonicalPath());
        }

        task.setStatus(CodeReviewTask.Status.REVIEWED);
    }

    /**
     * Stores path to byte length for each REVIEWED task in settings, where isReviewedUnchanged
     * later compares lengths; CodeReviewBackgroundManager.dispose calls it.
     */
    public final void persistRecords() {
        tasks.values()
                .stream()
                .filter(task -> task.getStatus() == CodeReviewTask.Status.REVIEWED)
                .forEach(task -> AppSettingsState.getInstance().codeReviewedRecords.put(task.getPath(), task.getLength()));
    }

    /**
     * Announces each batch whose tasks are all REVIEWED, with the count flagged as having a code
     * smell, and drops it; other batches wait for a later idle tick. An empty batch counts as all
     * REVIEWED and is announced at once. For example, 4 reviewed tasks with 1 flagged report 4
     * files and 1 suspected defect.
     */
    final void reportCompletedBatches() {
        for (Iterator<Map<String, CodeReviewTask>> iterator = batches.iterator(); iterator.hasNext(); ) {
            Map<String, CodeReviewTask> batch = iterator.next();

            boolean reviewedAll = batch.values().stream().allMatch(task -> task.getStatus() == CodeReviewTask.Status.REVIEWED);
            long failed = batch.values().stream().filter(CodeReviewTask::isHasCodeSmell).count();
            if (reviewedAll) {
                LOG.showNotification(project, "AI代码检查任务完成", "批量检查" + batch.size() + "文件, " + (failed > 0 ? "找到" + failed + "个疑似缺陷" : "没有发现明显缺陷"), true);
                iterator.remove();
            }
        }
    }

    /**
     * Returns false before start(); otherwise it dispatches outside any batch, so new tasks are
     * marked auto, and returns whether a task was added or reset to PENDING.
     */
    public final boolean dispatchToAICodeReviewQueueByBackground(@NotNull VirtualFile file, boolean clean) {
        if (!started) {
            return false;
        }

        return dispatchToAICodeReviewQueue(file, clean, null);
    }

    /**
     * Each dispatch fills the batch on the EDT before the map is listed.
     */
    public final void enqueueBatch(List<VirtualFile> files) {
        Map<String, CodeReviewTask> batch = new HashMap<>();
        files.forEach(file -> {
            dispatchToAICodeReviewQueue(file, false, batch);
        });
        // The batch is kept even if empty; files skipped as reviewed-unchanged, and new files that
        // got no task, are absent from it.
        batches.add(batch);
    }

    /**
     * Does its work inside invokeAndWait, so the caller blocks until the EDT has run it; the
     * AtomicBoolean carries the result out of the lambda.
     */
    private boolean dispatchToAICodeReviewQueue(@NotNull VirtualFile file, boolean clean, Map<String, CodeReviewTask> currentBatch) {
        AtomicBoolean added = new AtomicBoolean(false);
        ApplicationManager.getApplication().invokeAndWait(() -> {
            // Synchronous, non-recursive refresh, so the length checks below see the file's
            // current size on disk.
            file.refresh(false, false);
            if (isReviewedUnchanged(file)) {
                return;
            }

            CodeReviewTask task = tasks.get(file.getCanonicalPath());
            if (task != null) {
                // Change is judged by byte length alone: going from 120 to 118 bytes re-queues the
                // file, while an edit that keeps the length does not. A task already PENDING keeps
                // its old length and stamp.
                if (file.getLength() != task.getLength()) {
                    if (task.getStatus() != CodeReviewTask.Status.PENDING) {
                        LOG.debug("文件" + file.getName() + "已修改(" + task.getLength() + "->" + file.getLength() + ")，重新加入AI代码检查队列");
                        task.setStatus(CodeReviewTask.Status.PENDING);
                        task.setLastModifiedTime(file.getModificationStamp());
                        task.setLength(file.getLength());
                        task.setFile(file);
                        added.set(true);
                    }
                } else if (file.getLength() == 0) {
                    // An unchanged empty file counts as reviewed; when clean is set, its task is
                    // also dropped from the map.
                    task.setStatus(CodeReviewTask.Status.REVIEWED);
                    if (clean) {
                        tasks.remove(file.getCanonicalPath());
                    }
                }
            } else {
                // Only non-empty files with a code extension get a task; batch dispatches leave
                // auto unset.
                if (CodeTextUtils.isCodeExtension(file.getExtension()) && file.getLength() > 0) {
                    LOG.debug("文件" + file.getName() + "已加入AI代码检查队列," + file.getTimeStamp() + "|" + file.getModificationCount() + "|" + file.getModificationStamp() + ";");
                    task = new CodeReviewTask(file);
                    if (currentBatch == null) {
                        task.setAuto(true);
                    }

                    tasks.put(file.getCanonicalPath(), task);
                    added.set(true);
                }
            }

            // The batch receives the task whether it was just added, reset or left as it was, so
            // the task may already be REVIEWED.
            if (currentBatch != null && task != null) {
                currentBatch.put(file.getCanonicalPath(), task);
            }
        });

        return added.get();
    }


    /**
     * True only when settings hold a reviewed length for this path and it equals the current
     * length, e.g. a record of 250 and a file of 250 bytes; with no record the file is reviewed
     * again.
     */
    private static boolean isReviewedUnchanged(VirtualFile file) {
        Long len = AppSettingsState.getInstance().codeReviewedRecords.get(file.getPath());
        if (len == null) {
            return false;
        }

        return file.getLength() == len;
    }
}
