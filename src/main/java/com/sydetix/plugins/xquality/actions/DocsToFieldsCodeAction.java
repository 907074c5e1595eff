/*
 * An editor action that turns a user's free-text field description into code for the open source
 * file. actionPerformed shows a form inside a confirm dialog, and confirming starts a background
 * task that runs generateAndInsert. That method builds reference context (a template file's text,
 * or the names of matched dependencies from collectDependencies and DependencyInfo), assembles a
 * prompt with getQueryPrompt and sends it through the gateway. The user then chooses to preview
 * the answer or write its code block to the file. The persisted voCodeTemplate setting is written
 * by the form's click handler and read by buildCodeContext.
 */
package com.sydetix.plugins.xquality.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.OrderEnumerator;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.sydetix.plugins.xquality.code.CodeTextUtils;
import com.sydetix.plugins.xquality.code.ModuleLookup;
import com.sydetix.plugins.xquality.code.PsiUtils;
import com.sydetix.plugins.xquality.code.XpUserSession;
import com.sydetix.plugins.xquality.log.NotificationLogger;
import com.sydetix.plugins.xquality.services.ActivityRecorder;
import com.sydetix.plugins.xquality.services.GatewayProvider;
import com.sydetix.plugins.xquality.settings.AppSettingsState;
import com.sydetix.plugins.xquality.ui2.ConfirmDialog;
import com.sydetix.plugins.xquality.ui2.DevAssistantFactory;
import com.sydetix.plugins.xquality.ui2.FieldTemplateForm;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JOptionPane;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class DocsToFieldsCodeAction extends BaseAction {
    /**
     * Logger whose warnIn and errorIn calls take the project that the message is reported in.
     */
    private final static NotificationLogger LOG = new NotificationLogger(DocsToFieldsCodeAction.class);


    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {

        DataContext dataContext = e.getDataContext();
        Project project = CommonDataKeys.PROJECT.getData(dataContext);
        Editor editor = CommonDataKeys.EDITOR.getData(dataContext);
        // Without an editor there is no document to work on, so the action quietly does nothing.
        if (editor == null) {
            return;
        }
        PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
        if (psiFile == null) {
            return;
        }
        // Files whose type name fails isCodeExtension get a warning and no dialog.
        if (!CodeTextUtils.isCodeExtension(psiFile.getFileType().getName())) {
            LOG.warnIn(project, "不支持的文件类型");
            return;
        }
        FieldTemplateForm dialog = new FieldTemplateForm();

        dialog.descriptionArea.setAutoscrolls(true);
        // Pre-fills the template path from the persisted setting, so the last chosen template
        // appears again.
        dialog.setMimicCode(AppSettingsState.getInstance().voCodeTemplate);
        // Clicking the path field opens a single-file chooser limited to java files, starting at
        // the shown path when it resolves to a PSI file. A chosen file's path is saved in
        // settings, so it drives this run and later runs. Cancelling leaves the setting as it was.
        dialog.mimicCodeField.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                PsiFile psiFile = PsiUtils.findPsiFileByPath(project, dialog.mimicCodeField.getText());
                VirtualFile voFile = FileChooser.chooseFile(
                        FileChooserDescriptorFactory.createSingleFileDescriptor("java"),
                        project,
                        psiFile == null ? null : psiFile.getVirtualFile()
                );
                if (voFile != null) {
                    AppSettingsState.getInstance().voCodeTemplate = voFile.getPath();
                    dialog.setMimicCode(AppSettingsState.getInstance().voCodeTemplate);
                }

            }
        });
        ConfirmDialog confirmDialog = new ConfirmDialog(
                null,
                dialog.rootPanel,
                "字段生成代码",
                true,
                actionEvent -> {
                    // An empty description logs an error and returns before any background task is
                    // started.
                    if (dialog.descriptionArea.getText().isEmpty()) {
                        LOG.errorIn(project, "字段定义描述不能为空");
                        return;
                    }
                    // The gateway query runs in a background task that can be cancelled, so the UI
                    // thread does not wait on it. The description text is read again when the task
                    // runs.
                    ProgressManager.getInstance().run(new Task.Backgroundable(project, "Sample Dev Assistant generating code...", true) {
                        @Override
                        public void run(@NotNull ProgressIndicator progressIndicator) {
                            // Indeterminate, since the query reports no intermediate progress.
                            progressIndicator.setIndeterminate(true);
                            progressIndicator.setText("Generating code...");
                            generateAndInsert(psiFile, dialog.descriptionArea.getText());
                        }
                    });
                },
                actionEvent -> {
                }
        );
        confirmDialog.show();
        confirmDialog.dispose();

    }

    /**
     * Called on the background task's thread, which blocks twice: once on the gateway query and
     * once on the user's choice. Writing the file and reformatting it are posted to the UI thread.
     */
    final void generateAndInsert(PsiFile psiFile, final String fieldDesc) {

        Project project = psiFile.getProject();
        // This runs on the background task's thread. Module lookup inside buildCodeContext and
        // the file text are therefore read in a read action.
        String refCode = buildCodeContext(project, psiFile);
        String code = ReadAction.compute(psiFile::getText);

        //查询代码
        String promptText = getQueryPrompt(project, code, fieldDesc, refCode);

        String answer = GatewayProvider.createDefault().query(promptText);
        // A null answer is treated as failure and returns before the activity record at the end of
        // this method.
        if (answer == null) {
            LOG.errorIn(project, "生成失败，请稍后重试");
            return;
        }
        // 弹出对话框，让用户选择预览或者插入代码 (on the UI thread; this thread waits for the choice)
        AtomicReference<Object> choice = new AtomicReference<>();
        // invokeAndWait keeps this thread waiting until the dialog closes. Dismissing the dialog
        // yields null, so neither branch runs, though the activity is still recorded.
        ApplicationManager.getApplication().invokeAndWait(() -> choice.set(JOptionPane.showInputDialog(null, "预览/插入代码", "生成成功", JOptionPane.PLAIN_MESSAGE, null, new String[]{"预览代码", "插入代码"}, "预览代码")));
        Object chosen = choice.get();
        if (chosen != null) {
            if ("预览代码".equals(chosen)) {
                // Preview shows the whole raw answer, including any text around code blocks, in an
                // editor panel opened later on the UI thread.
                ReadAction.run(() -> {
                    ApplicationManager.getApplication().invokeLater(() -> {
                        DevAssistantFactory.createFileEditorPanel(project, "生成代码预览-" + psiFile.getName(), null).showMessage(answer);
                    });
                });
            } else {
                // Only the extracted code block is written, after annotation newlines are fixed.
                // This matches the prompt's demand that annotations sit on their own lines.
                final String generatedCode = CodeTextUtils.fixAnnotationNewlines(CodeTextUtils.extractAnyCodeBlock(answer));
                // The path is taken here, before the UI-thread task runs, and reused there both
                // for writing and for finding the file again.
                Path filePath = psiFile.getVirtualFile().toNioPath();
                ApplicationManager.getApplication().invokeLater(() -> {
                    try {
                        CodeTextUtils.writeFile(generatedCode, filePath);
                    } catch (IOException e) {
                        // A write failure logs an error and skips reformatting.
                        LOG.errorIn(project, "生成失败，文件读写异常");
                        return;
                    }
                    ApplicationManager.getApplication().runReadAction(() -> {
                        // The PSI file is looked up again by path after the write, and that result
                        // is what gets reformatted.
                        CodeTextUtils.reformatFile(project, PsiUtils.findPsiFileByPath(project, filePath.toString()));
                    });
                });
            }
        }
        // Reached for preview, insert and a dismissed choice alike. In the insert case this can
        // run before the posted write has happened.
        ActivityRecorder.record(project, psiFile.getName(), Collections.singletonList(psiFile.getVirtualFile().getPath()));
    }


    /**
     * Two sources of context. When a template path is set, its text is wrapped in a java code
     * fence. A file that yields no text, or an IOException, returns null, and getQueryPrompt then
     * leaves out the reference section. When no template is set, the dependency names found for
     * the file's module are used instead.
     */
    private String buildCodeContext(Project project, PsiFile psiFile) {

        if (StringUtils.isNotEmpty(AppSettingsState.getInstance().voCodeTemplate)) {
            try {
                final String voBody;
                if (!StringUtils.isNotEmpty((voBody = CodeTextUtils.readFileIfExists(AppSettingsState.getInstance().voCodeTemplate)))) {
                    return null;
                }
                return "```java\n" + voBody + "\n```\n";
            } catch (IOException e) {
                return null;
            }

        } else {
            // Carries the result out of the read-action lambda.
            AtomicReference<DependencyInfo> refDepRef = new AtomicReference<>();
            ReadAction.run(() -> {
                // 查找项目相关依赖信息(依赖swagger, yapi, lombok)，用以约束字段生成标记代码
                Module voModule = ModuleLookup.findModuleContainingFile(project, psiFile.getVirtualFile());
                refDepRef.set(collectDependencies(voModule));
            });

            return refDepRef.get().toPromptString();
        }
    }

    /**
     * Walks the module's compile-scope order entries, including transitive ones, and compares
     * lowercased names. The checks run in order, so one entry fills at most one field. A later
     * match overwrites an earlier one, so the last matching entry wins. Returning true keeps the
     * enumeration going.
     */
    private static DependencyInfo collectDependencies(Module voModule) {
        DependencyInfo info = new DependencyInfo();
        OrderEnumerator.orderEntries(voModule)
                .recursively()
                .compileOnly()
                .forEach(orderEntry -> {
                    String name = orderEntry.getPresentableName().toLowerCase();
                    if (name.contains("swagger-annotations")) {
                        info.swaggerAnnotations = name;
                    } else if (name.contains("yapi")) {
                        info.yapi = name;
                    } else if (name.contains("lombok")) {
                        info.lombok = name;
                    }
                    return true;
                });
        return info;
    }

    /**
     * Holds the last matching entry name for each library, or null when none matched.
     */
    static final class DependencyInfo {
        String swaggerAnnotations;
        String yapi;
        String lombok;
        /**
         * Example: if only lombok matched, with name "lombok", the result is the dependencies
         * header line, then "lombok", then the closing fence. With no matches it returns an empty
         * string, which getQueryPrompt treats as having no reference.
         */
        public String toPromptString() {
            StringBuilder builder = new StringBuilder();
            Optional.ofNullable(swaggerAnnotations).ifPresent(s -> builder.append(s).append("\n"));
            Optional.ofNullable(yapi).ifPresent(s -> builder.append(s).append("\n"));
            Optional.ofNullable(lombok).ifPresent(s -> builder.append(s).append("\n"));
            if (builder.length() > 0) {
                builder.insert(0, "```Fields Definition Dependencies:\n").append("```");
                return builder.toString();
            }
            return "";
        }
    }

    /**
     * Sections are added in a fixed order: instruction, description fenced as text, optional
     * reference, optional user info, the current file text, and numbered requirements. The project
     * is used only to look up the user. The requirements ask for complete code only, code that
     * compiles with annotations on separate lines, imitation of a template or use of the listed
     * dependencies, and comments in Chinese.
     */
    @NotNull
    private static String getQueryPrompt(Project project, String code, String fieldDesc, String refCode) {
        StringBuilder promptBuilder = new StringBuilder("根据提供的信息在已有的代码里完成代码的字段定义\n");

        promptBuilder.append("下面是字段定义描述：\n```text\n").append(fieldDesc).append("\n```\n");
        if (StringUtils.isNotEmpty(refCode)) {
            promptBuilder.append("参考信息：\n").append(refCode).append("\n");
        }
        if (StringUtils.isNotEmpty(AppSettingsState.getInstance().getUser(project))) {
            promptBuilder.append("用户信息：").append(AppSettingsState.getInstance().getUser(project)).append("\n");
        }
        promptBuilder.append("已有代码:\n").append("```\n").append(code).append("\n```\n");

        promptBuilder.append("具体要求：\n" +
                "1. 只返回完整的代码内容\n" +
                "2. 代码没有语法错误能正确编译，特别是annotation注解需要换行\n" +
                "3. 参考信息可能是模仿代码模版，需模仿代码模版的风格，包括文件名、package及注释习惯等；参考信息可能是字段定义依赖，按照依赖的推荐标注字段\n" +
                "4. 代码注释使用中文");

        return promptBuilder.toString();
    }


    @Override
    public void update(AnActionEvent e) {
        // Only visibility follows the session check; the enabled state is left unchanged.
        e.getPresentation().setVisible(XpUserSession.isSessionValid());
    }
}
