/*
 * Plugs into the IDE's error dialog to send crash reports to a remote logging endpoint. submit
 * resolves the current project from the dialog's component and queues a SendTask, so the dialog is
 * never blocked on the network. SendTask reads the stack text and the user's note from the first
 * logging event and passes them to sendReport. sendReport builds one URL-encoded form string,
 * sends it with a shared HttpClient and a 5 second timeout, and turns checked failures into a
 * RuntimeException. SendTask catches that exception, shows a success or failure dialog on the UI
 * thread, and reports NEW_ISSUE or FAILED to the IDE's consumer.
 */
package com.sydetix.plugins.xquality.actions;

import com.intellij.ide.DataManager;
import com.intellij.diagnostic.AbstractMessage;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.ErrorReportSubmitter;
import com.intellij.openapi.diagnostic.IdeaLoggingEvent;
import com.intellij.openapi.diagnostic.SubmittedReportInfo;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.util.Consumer;
import com.sydetix.plugins.xquality.services.ActivityRecorder;
import com.sydetix.plugins.xquality.settings.AppSettingsState;

import java.awt.Component;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 发送报错信息
 */
public class ErrorReporter extends ErrorReportSubmitter {

    static final com.intellij.openapi.diagnostic.Logger log = com.intellij.openapi.diagnostic.Logger.getInstance(ErrorReporter.class);

    private static final String reportUrl = "https://report-gateway.example/logger/api/logger/exp";
    private static final String agentName = "dev-assistant";
    private static final String reportType = "1";
    /**
     * Sets the per-request timeout in sendReport; a slower response surfaces as an IOException and
     * ends in the FAILED path.
     */
    private static final int timeoutSeconds = 5;

    // 使用 HttpClient 发送请求
    private static final HttpClient httpClient = HttpClient.newHttpClient();

    @Override
    public @Nullable String getPrivacyNoticeText() {
        // Null means the dialog shows no privacy notice for this submitter.
        return null;
    }

    @Override
    public @Nullable String getReporterAccount() {
        // No account is kept, so there is nothing for changeReporterAccount to change.
        return null;
    }

    @Override
    public void changeReporterAccount(@NotNull Component parentComponent) {

    }

    @Override
    public @NotNull String getReportActionText() {
        // Label of the submit button the IDE shows in its error dialog for this submitter.
        return "Report to Author";
    }

    @Override
    public boolean submit(IdeaLoggingEvent @NotNull [] events, @Nullable String additionalInfo, @NotNull Component parentComponent, @NotNull Consumer<? super SubmittedReportInfo> consumer) {
        // The project comes from the dialog component's data context and may be null when no
        // project window owns the dialog; SendTask accepts a null project.
        DataContext dataContext = DataManager.getInstance().getDataContext(parentComponent);
        Project project = CommonDataKeys.PROJECT.getData(dataContext);
        // 在后台任务中执行
        new SendTask(project,"Sending Error Report", events,
                project, parentComponent, consumer).queue();
        // Returns true as soon as the task is queued, before anything is sent; the actual outcome
        // reaches the IDE later through the consumer.
        return true;
    }


    /**
     * Runs the network call off the UI thread and reports the result back on the UI thread through
     * invokeLater.
     */
    final class SendTask extends Task.Backgroundable {

        private IdeaLoggingEvent[] events;
        private Project project;
        private Component component;
        private Consumer consumer;


        /**
         * The first project is only the host for the progress title; project is the one stored
         * and sent with the report. submit passes the same value for both.
         */
        SendTask(@Nullable Project taskProject, @NlsContexts.ProgressTitle @NotNull String title, IdeaLoggingEvent[] events,
                 Project project, Component component, Consumer consumer) {
            super(taskProject, title);
            this.events = events;
            this.project = project;
            this.component = component;
            this.consumer = consumer;
        }

        @Override
        public final void run(@NotNull ProgressIndicator indicator) {
            try {
                // Only the first event is read and any further events are ignored; an empty array
                // throws here and ends in the catch block, which reports FAILED.
                String stack = events[0].getThrowableText();
                // The user's note is taken from the event data; null data (requireNonNull) or data
                // that is not an AbstractMessage (cast) throws and leads to the FAILED path.
                String content = ((AbstractMessage) Objects.requireNonNull(events[0].getData())).getAdditionalInfo();
                log.info("stack:" + stack + "content:" + content);
                sendReport(this.project, content, stack);
                // Dialogs and the consumer must run on the UI thread, while run executes on a
                // background thread.
                ApplicationManager.getApplication().invokeLater(() -> {
                    Messages.showInfoMessage(component, "Thank you for submitting your report!", "Error Report");
                    consumer.consume(new SubmittedReportInfo(
                            SubmittedReportInfo.SubmissionStatus.NEW_ISSUE
                    ));
                });
            } catch (Exception e) {
                // Also catches the RuntimeException that sendReport throws for network, interrupt
                // and URI errors.
                log.error("Failed to send error report", e);
                ApplicationManager.getApplication().invokeLater(() -> {
                    Messages.showErrorDialog(component, "Failed to submit the report. Please try again later.", "Error Report");
                    consumer.consume(new SubmittedReportInfo(SubmittedReportInfo.SubmissionStatus.FAILED));
                });
            }
        }
    }

    /**
     * Field order in the form is user, type, agent, content, stack, ver, idea; a blank note is
     * sent as an empty content value rather than being encoded.
     */
    static void sendReport(Project project, String content, String stack) {
        try {
            // 构建表单数据字符串
            StringBuilder formData = new StringBuilder();
            formData.append("user=").append(URLEncoder.encode(ActivityRecorder.getUserName(project), StandardCharsets.UTF_8))
                    .append("&type=").append(URLEncoder.encode(reportType, StandardCharsets.UTF_8))
                    .append("&agent=").append(URLEncoder.encode(agentName, StandardCharsets.UTF_8))
                    .append("&content=").append(StringUtils.isBlank(content) ? "" : URLEncoder.encode(content, StandardCharsets.UTF_8))
                    .append("&stack=").append(URLEncoder.encode(stack, StandardCharsets.UTF_8))
                    .append("&ver=").append(URLEncoder.encode(AppSettingsState.getPluginVersion(), StandardCharsets.UTF_8))
                    .append("&idea=").append(ActivityRecorder.getIdeaVersion());

            // 创建 POST 请求
            URI uri = new URI(reportUrl + "?" + formData);
            // At debug level the whole encoded payload, including the stack trace, is written to
            // the log.
            log.debug("发送错误信息:" + formData);
            // The same encoded string is sent both as the URL query and as the form body of the
            // POST.
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(uri)
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(formData.toString()))
                    .timeout(Duration.ofSeconds(timeoutSeconds))
                    .build();
            // 发送请求并获取响应
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            // 检查响应状态码，成功时输出响应体
            if (response.statusCode() == 200) {
                // The body is logged only for status 200; any other status returns normally, so
                // SendTask still reports success.
                String responseBody = response.body();
                log.info("发送异常报告成功：" + responseBody);
            }
        } catch (IOException | InterruptedException | URISyntaxException e) {
            log.error("发送异常报告出错：" + e.getMessage());
            // Wrapping the checked exceptions lets SendTask.run's catch turn them into the failure
            // dialog and a FAILED status.
            throw new RuntimeException("请求服务端异常报告接口异常", e);
        }
    }
}
