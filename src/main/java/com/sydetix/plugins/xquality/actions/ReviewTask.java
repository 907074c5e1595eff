/*
 * Background task that performs one file's review and reports it. With onlySerious set, it waits
 * for the whole reply from CodeReviewService and formats it with showReport. Otherwise it streams
 * a prompt through the default gateway so ReviewChunkConsumer shows text as it arrives. After
 * success the file is marked reviewed and the activity is recorded, while failures are logged by
 * kind and recorded as unsuccessful.
 */
package com.sydetix.plugins.xquality.actions;

import com.azure.core.exception.HttpResponseException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.sydetix.plugins.xquality.data.TaskCanceledException;
import com.sydetix.plugins.xquality.listeners.CodeReviewBackgroundManager;
import com.sydetix.plugins.xquality.services.ActivityRecorder;
import com.sydetix.plugins.xquality.services.CodeReviewService;
import com.sydetix.plugins.xquality.services.GatewayProvider;
import com.sydetix.plugins.xquality.settings.AppSettingsState;
import com.sydetix.plugins.xquality.ui2.RichReviewWindow;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

final class ReviewTask extends Task.Backgroundable {
    private String code;
    private Project project;
    private RichReviewWindow resultView;
    private PsiFile file;

    ReviewTask(Project taskProject, String title, String code, Project project, RichReviewWindow resultView, PsiFile file) {
        // The third argument true makes the task cancellable from its progress indicator.
        super(taskProject, title, true);
        this.code = code;
        this.project = project;
        this.resultView = resultView;
        this.file = file;
    }

    public final void run(@NotNull ProgressIndicator indicator) {
        indicator.setIndeterminate(true);
        indicator.setText("Dev Assistant analysing...");
        if (!indicator.isRunning()) {
            indicator.start();
        }

        // The review runs here, on the task's own thread, so the indicator stays running and
        // cancellable until it ends.
        {
            try {
                if (AppSettingsState.getInstance().onlySerious) {
                    long startMilli = System.currentTimeMillis();
                    // Blocks until the full reply arrives. The flag here is true, while the
                    // streaming branch builds its prompt with false.
                    String reviewResult = CodeReviewService.getInstance().review(code, true);
                    CodeReviewBase.pluginLog.debugIn(project, "从AI返回的结果耗时" + (System.currentTimeMillis() - startMilli) + "ms");
                    CodeReviewBase.showReport(reviewResult, resultView);
                    var manager = CodeReviewBackgroundManager.getInstance(project);
                    // Reached only after the result was handed to showReport; an exception jumps
                    // to the catch and skips marking.
                    manager.markReviewed(file.getVirtualFile());
                    // The recorded text is the elapsed time, the file name and at most the first
                    // 200 characters of the code, and substring copes with shorter code.
                    ActivityRecorder.record(project, System.currentTimeMillis() - startMilli + "ms,精简评审"+ file.getName() + " # " + StringUtils.substring(code, 0, 200), true);
                } else {
                    ReviewChunkConsumer chunkConsumer = new ReviewChunkConsumer(resultView);
                    long startMilli = System.currentTimeMillis();
                    String prompt = CodeReviewService.getInstance().buildPrompt(code, false);
                    // The indicator is passed along with the consumer, which posts each chunk to
                    // the panel as it arrives.
                    GatewayProvider.createDefault().streamText(prompt, chunkConsumer, indicator);
                    var manager = CodeReviewBackgroundManager.getInstance(project);
                    manager.markReviewed(file.getVirtualFile());
                    CodeReviewBase.pluginLog.debugIn(project, "从GPT返回的结果耗时" + (System.currentTimeMillis() - startMilli) + "ms");
                    CodeReviewBase.LOG.info("review {}, get complete respond take {}ms", file.getName(), System.currentTimeMillis() - startMilli);
                    ActivityRecorder.record(project, System.currentTimeMillis() - startMilli + "ms," + file.getName() + " # " + StringUtils.substring(code, 0, 200), true);
                }
            } catch (Exception e) {
                String message = e.getMessage();
                if (e instanceof HttpResponseException) {
                    HttpResponseException ex = (HttpResponseException) e;
                    // Only a 400 whose message mentions context_length_exceeded gets the
                    // file-too-large hint pointing to the chat feature. Other HTTP errors keep the
                    // exception message.
                    if (ex.getResponse().getStatusCode() == 400 && ex.getMessage().contains("context_length_exceeded")) {
                        message = "代码文件太大导致GPT API超过了处理能力，请使用‘对话’功能，选择部分关心的代码进行评审";
                    }
                    CodeReviewBase.pluginLog.warn(message);
                } else if (e instanceof TaskCanceledException) {
                    CodeReviewBase.pluginLog.info("评审任务被取消");
                } else {
                    CodeReviewBase.pluginLog.warnProjectThrowable(null,
                            "请求OpenAI超时/出错了，请稍后重试。",
                            e);
                }
                // Every failure kind is recorded with success false and the raw exception message.
                ActivityRecorder.record(project, file.getName() + " # " + StringUtils.substring(code, 0, 200) + ":" + e.getMessage(), false);
            }
        }

        // The indicator is stopped only if it is still running, which mirrors the guarded start
        // above.
        if (indicator.isRunning()) {
            indicator.stop();
        }
    }
}
