/*
 * Editor action that asks the assistant gateway to turn code into an API field table. The code is
 * the editor selection, or otherwise the whole file. actionPerformed starts a DocGenerationTask.
 * Its run reads the code under a read action and opens an output window on the UI thread. It then
 * streams the model's reply into that window from a pooled thread, through DocConsumer.
 * buildDocPrompt wraps the code in fixed Chinese instructions asking for a tab-aligned table with
 * the columns name, type, required and description.
 */
package com.sydetix.plugins.xquality.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.psi.PsiFile;
import com.sydetix.plugins.xquality.code.ActionUtils;
import com.sydetix.plugins.xquality.code.CodeTextUtils;
import com.sydetix.plugins.xquality.code.XpUserSession;
import com.sydetix.plugins.xquality.log.NotificationLogger;
import com.sydetix.plugins.xquality.services.ActivityRecorder;
import com.sydetix.plugins.xquality.services.GatewayProvider;
import com.sydetix.plugins.xquality.ui2.DevAssistantFactory;
import com.sydetix.plugins.xquality.ui2.RichReviewWindow;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 字段代码转文档
 */
public class FieldsCodeToDocsAction extends BaseAction implements DumbAware {
    private static Logger logger = LoggerFactory.getLogger(FieldsCodeToDocsAction.class);
    /**
     * Notification-based logger, used when no code text can be read.
     */
    static final NotificationLogger LOG = new NotificationLogger(FieldsCodeToDocsAction.class);


    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        // 获取应用程序、项目、文件和编辑器
        Application application = ApplicationManager.getApplication();
        Project project = ActionUtils.getProject(e);
        PsiFile psiFile = ActionUtils.getPsiFile(e);
        // The editor may be null, for example when the action runs from outside an editor; the
        // task then falls back to the whole PSI file.
        Editor editor = e.getDataContext().getData(CommonDataKeys.EDITOR);

        // 创建一个文档生成任务，以便在后台生成字段文档
        Task.Backgroundable task = new DocGenerationTask(project, "Dev Assistant analysing...",
                application, editor, psiFile, project);

        // 启动文档生成任务
        ProgressManager.getInstance().run(task);
    }

    /**
     * 构建字段文档提示信息
     *
     * @param code 需要转换为接口文档字段定义的代码文本
     * @return 包含接口文档字段定义指南和代码片段的提示信息
     */
    static String buildDocPrompt(String code) {
        // The code is put between the markdown fence lines unchanged, after the fixed table-header
        // template.
        return "请将以下代码转换为接口文档的`字段定义`，要求如下：" +
                "\n" +
                "1. 回答使用中文\n" +
                "2. 保留字段的描述，字段类型使用java的类型\n" +
                "3. 只返回`字段定义`，其他内容不需要\n" +
                "4. `字段定义`格式需要表格对齐的，用tab分隔\n" +
                "5. `字段定义`如下：\n"+
                "| 字段名 | 类型 | 必填 | 描述 |\n" +
                "\n" +
                "\n" +
                "代码片段如下：\n" +
                // prompt 可以写在资源文件中
                "```code\n" + code + "\n```";
    }

    @Override
    public void update(AnActionEvent e) {
        // Same rule as the other assistant actions: visible only while the user session is valid.
        e.getPresentation().setVisible(XpUserSession.isSessionValid());
    }

    /**
     * 生成接口文档的后台任务。
     */
    final class DocGenerationTask extends Task.Backgroundable {
        private Application application;
        private Editor editor;
        private PsiFile file;
        private Project project;

        /**
         * 构造函数，初始化DocGenerationTask对象。
         *
         * @param taskProject    当前的IntelliJ IDEA项目对象。
         * @param title          任务的标题。
         * @param application    应用程序对象。
         * @param editor         编辑器对象。
         * @param file           PSI文件对象。
         * @param project        项目对象。
         */
        DocGenerationTask(@Nullable Project taskProject,
                          @Nullable @NlsContexts.ProgressTitle String title,
                          Application application, Editor editor, PsiFile file, Project project) {
            // The third argument makes the background task cancellable.
            super(taskProject, title, true);
            this.application = application;
            this.editor = editor;
            this.file = file;
            this.project = project;
        }

        @Override
        public final void run(@NotNull ProgressIndicator indicator) {
            // The amount of work is unknown because the reply is streamed, so the bar is
            // indeterminate.
            indicator.setIndeterminate(true);
            indicator.setText("Dev Assistant analysing...");

            if (!indicator.isRunning()) {
                indicator.start();
            }

            // Reading the selection and the PSI text needs read access because run executes off
            // the UI thread.
            application.runReadAction(() -> {
                // A non-empty selection wins; otherwise CodeTextUtils supplies the whole file's
                // text, with its second argument false.
                String fileText = (editor != null ? editor.getSelectionModel() : null) != null && editor.getSelectionModel().hasSelection() ? editor.getSelectionModel().getSelectedText() : CodeTextUtils.getFileCodeText(file, false);
                // When no text can be obtained, an error notification is shown and no output
                // window is opened.
                if (fileText == null) {
                    LOG.error("无法获取代码");
                    return;
                }
                application.invokeLater(() -> {
                    // 创建输出窗口，并通过消费者把生成的文本更新到窗口中
                    RichReviewWindow window = DevAssistantFactory.createEditorPanel(project,
                            "字段文档-" + file.getName().replace(".java", ""));
                    var consumer = new DocConsumer(window);
                    var prompt = buildDocPrompt(fileText);
                    // 在线程池中执行流式生成
                    application.executeOnPooledThread(() -> {
                        GatewayProvider.createDefault().streamText(prompt, consumer, indicator);
                    });
                });
            });

            // Reached once the UI-thread work is only queued, so the indicator stops before the
            // window exists or streaming begins.
            if (indicator.isRunning()) {
                indicator.stop();
            }
            // 记录日志
            ActivityRecorder.recordAction(this.project,this.file.getName()+"生成字段文档");
        }

        /**
         * 文档生成结果输出处理器。
         */
        final class DocConsumer implements Consumer<String> {
            /**
             * 输出结果的富评审窗口。
             */
            private RichReviewWindow output;

            /**
             * 构造函数，初始化文档生成结果输出处理器。
             *
             * @param output 输出结果的富评审窗口。
             */
            DocConsumer(RichReviewWindow output) {
                // The window receives every streamed chunk for this run.
                this.output = output;
            }

            /**
             * 将消息写入到富评审窗口中。
             *
             * @param message 要写入的消息。
             */
            private void writeToOutput(String message) {
                // Posts the message to the UI thread, the same way accept does.
                ApplicationManager.getApplication().invokeLater(
                        () -> output.updateMessage(message));
            }

            @Override
            public final void accept(String s) {
                // Each chunk from the gateway thread is handed to the window on the UI thread in
                // its own invokeLater call.
                ApplicationManager.getApplication().invokeLater(() -> output.updateMessage(s));
            }
        }
    }
}
