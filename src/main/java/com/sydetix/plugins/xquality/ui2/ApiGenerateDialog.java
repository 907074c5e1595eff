/*
 * Collects generation options in a dialog and turns an API description plus code templates into
 * Java source files through the AI gateway. On confirm, the package and selected templates are
 * read on the event thread, and a background task then builds a prompt, streams the reply, and
 * splits it into one file per Java block. Each file's target path comes from its package and type
 * name through the location config built in init. Files that already exist are merged, overwritten
 * or skipped before being written and reformatted. The written paths are then recorded and
 * reported in a notification.
 */
package com.sydetix.plugins.xquality.ui2;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiPackage;
import com.sydetix.plugins.xquality.actions.AbstractTemplateDialog;
import com.sydetix.plugins.xquality.code.CodeTextUtils;
import com.sydetix.plugins.xquality.code.PsiUtils;
import com.sydetix.plugins.xquality.data.CodeLocationConfig;
import com.sydetix.plugins.xquality.log.NotificationLogger;
import com.sydetix.plugins.xquality.services.ActivityRecorder;
import com.sydetix.plugins.xquality.services.GatewayProvider;
import com.sydetix.plugins.xquality.settings.AppSettingsState;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog that asks the AI gateway to generate Controller / Service code from an API definition
 * and the configured code templates, then writes the generated files into the project.
 */
public class ApiGenerateDialog extends AbstractTemplateDialog {
    private static final Logger logger = LoggerFactory.getLogger(ApiGenerateDialog.class);
    /**
     * Package-visible and static so the background task and the static merge step can log through
     * it without the dialog instance.
     */
    static final NotificationLogger pluginLog = new NotificationLogger(ApiGenerateDialog.class);

    final Project project;
    final PsiDirectory directory;
    private final GeneratorOptionsForm form;
    /**
     * Assigned in init, which the constructor calls, and later read by resolveTargetPath from the
     * background task.
     */
    private CodeLocationConfig codeLocationConfig;

    /**
     * A non-blank value switches the dialog into add-to-existing-controller mode, which changes
     * the prompt, the checkbox states and how an existing target file is handled.
     */
    String existingCode;

    private ApiGenerateDialog(Project project, PsiDirectory directory) {
        this(project, directory, null);
    }

    public ApiGenerateDialog(Project project, PsiDirectory directory, String existingCode) {
        super(project);
        this.project = project;
        this.existingCode = existingCode;
        this.directory = directory;
        form = new GeneratorOptionsForm();
        init();
    }

    @Override
    protected void init() {
        super.init();
        setTitle("AI生成代码");
        getOKAction().putValue(Action.NAME, "生成");
        setOKActionEnabled(true);

        PsiPackage pp = resolvePackage(directory);
        codeLocationConfig = new CodeLocationConfig(project, directory, pp == null ? "" : pp.getQualifiedName());
        // Controller output goes to the module of the directory the dialog was opened on.
        codeLocationConfig.controllerModule = codeLocationConfig.currentModule;
        AppSettingsState s = AppSettingsState.getInstance();
        // The label asks to set templates when any one of the three controller or service
        // templates is blank, and to update them only when all three are present.
        if (StringUtils.isBlank(s.controllerCodeTemplate) || StringUtils.isBlank(s.serviceCodeTemplate) || StringUtils.isBlank(s.iServiceCodeTemplate)) {
            form.updateTemplateButton.setText("设置代码模板");
        } else {
            form.updateTemplateButton.setText("更新代码模板");
        }
        setCheckedIfNotBlank(s.controllerCodeTemplate, form.controllerBox);
        setCheckedIfNotBlank(s.serviceCodeTemplate, form.serviceBox);
        setCheckedIfNotBlank(s.iServiceCodeTemplate, form.serviceInterfaceBox);

        form.updateTemplateButton.addActionListener(e -> {
            TemplateSettingsPanel tm = new TemplateSettingsPanel(project);
            tm.setControllerTemplate(s.controllerCodeTemplate);
            tm.setServiceTemplate(s.serviceCodeTemplate);
            tm.setEntityTemplate(s.entityCodeTemplate);
            tm.setMapperTemplate(s.mapperCodeTemplate);
            tm.setDaoTemplate(s.daoCodeTemplate);
            tm.setMapperXmlTemplate(s.mapperXMLCodeTemplate);
            tm.setServiceInterfaceTemplate(s.iServiceCodeTemplate);
            tm.panel.setPreferredSize(new Dimension(600, 400));

            // The panel's saveSettings runs from the confirm callback, so template edits are kept
            // only when that dialog is confirmed.
            ConfirmDialog ci = new ConfirmDialog(form.rootPanel, tm.panel, "选择模板", true, (e1) -> tm.saveSettings(), null);
            ci.show();
            ci.dispose();
        });
        // In this mode the controller box is forced on and locked, both service boxes are cleared,
        // and the interface box is also locked.
        if (StringUtils.isNotBlank(existingCode)) {
            // when adding method to exist code, only need controller template / output
            form.controllerBox.setSelected(true);
            form.serviceBox.setSelected(false);
            form.serviceInterfaceBox.setSelected(false);
            form.controllerBox.setEnabled(false);
            form.serviceInterfaceBox.setEnabled(false);
        }
    }

    @NotNull
    @Override
    protected Action getOKAction() {
        return new DialogWrapperAction("生成") {
            protected final void doAction(ActionEvent event) {
                super.actionPerformed(event);
            }

            @Override
            public final void actionPerformed(ActionEvent e) {
                // The package and the selected templates are resolved here, before the background
                // task starts and before dispose() below closes the dialog. A cancelled package
                // chooser generates nothing and leaves the dialog open.
                PsiPackage pp = resolvePackage(directory);
                if (pp == null) {
                    return;
                }
                // Reading the checkboxes and settings here keeps the background task from touching
                // them after dispose below.
                Map<String, String> templates = collectTemplates();
                ProgressManager.getInstance().run(new Task.Backgroundable(project, "XP Dev Assistant generating code...", true) {
                    public final void run(@NotNull ProgressIndicator indicator) {
                        pluginLog.debugIn(project, "开始生成代码...");
                        generateCode(templates, pp, indicator, existingCode);
                    }
                });
                dispose();
            }
        };
    }

    public final void generateCode(Map<String, String> templates, PsiPackage pp, @NotNull ProgressIndicator ind, String existingCode) {
        // With existing code, the controller-only prompt is used and the collected templates are
        // ignored.
        String promptText = StringUtils.isNotBlank(existingCode) ? buildControllerPrompt(existingCode) : buildPrompt(templates, pp);

        ind.setText("请求AI...");
        StringBuilder sb = new StringBuilder();
        // The buffer is read right after streamText returns, so every chunk has to be delivered by
        // then.
        GatewayProvider.createDefault().streamText(promptText, new Consumer<String>() {
            private void append(String chunk) {
                sb.append(chunk);
            }

            @Override
            public void accept(String chunk) {
                sb.append(chunk);
            }
        }, ind);
        ind.setText("处理AI返回结果...");
        String llmResult = sb.toString();

        // Each Java code block in the reply becomes one candidate file.
        List<String> fileTexts = CodeTextUtils.extractAllJavaBlocks(llmResult);
        List<String> generatedList = new ArrayList<>();
        // A failed write is logged and the loop moves on, and that file is left out of
        // generatedList and the summary.
        for (String fileCode : fileTexts) {
            try {
                saveGeneratedCode(fileCode, generatedList);
                ind.setText("保存文件...");
            } catch (IOException e) {
                pluginLog.warn("生成代码代码文件失败" + e.getMessage());
            }
        }
        ApplicationManager.getApplication().runReadAction(() -> generateAll(project, generatedList));
        String generatedFiles = "";
        for (String file : generatedList) {
            // Only file names are listed, so a path ending in UserController.java adds the line
            // "UserController.java".
            generatedFiles += Path.of(file).getFileName() + "\n";
        }
        ActivityRecorder.record(project, pp.getQualifiedName(), generatedList);
        pluginLog.showNotification(project, "API代码生成成功", generatedFiles, true);
    }

    @NotNull
    private String buildPrompt(Map<String, String> templates, PsiPackage pp) {
        // The header always names Controller. For example, with both service boxes checked it
        // reads "[Controller, Service implement, Service Interface, 及相关POJO]".
        String promptText = "用下面提供的‘模版代码’以及API定义，模仿生成Java [Controller, ";
        if (form.serviceBox.isSelected()) {
            promptText += "Service implement, ";
        }
        if (form.serviceInterfaceBox.isSelected()) {
            promptText += "Service Interface, ";
        }
        promptText += "及相关POJO]代码。\n";
        promptText += "controller package: " + pp.getQualifiedName() + "\n";
        promptText += "API定义：\n```\n" + form.apiDescriptionArea.getText() + "\n```\n";
        // A template is added only for a checked box, using the same keys that collectTemplates
        // fills.
        if (form.controllerBox.isSelected()) {
            promptText += "\nController代码模版：\n```java\n" + templates.get("controller") + "\n```\n";
        }
        if (form.serviceBox.isSelected()) {
            promptText += "\nService代码模版：\n```java\n" + templates.get("service") + "\n```\n";
        }
        if (form.serviceInterfaceBox.isSelected()) {
            promptText += "\nService Interface代码模版：\n```java\n" + templates.get("iService") + "\n```\n";
        }
        promptText += "\nNote:\n1. 只返回完整的代码内容\n2. 代码没有语法错误能正确编译，特别是annotation注解需要换行@Service, @Data需要转行或空格\n3. 参考模仿代码模版的风格，包括文件名以及package的形式\n4. 代码注释使用中文，如果字段信息足够，请使用swagger的ApiModelProperty注解";

        return promptText;
    }

    private String buildControllerPrompt(String existingCode) {
        // No templates are sent in this mode. The model works from the API text and the existing
        // controller, and is asked for the full controller back.
        String promptText = "根据提供的API定义在已有的Controller代码基础上添加新的API代码及其关联POJO代码，Controller返回完整的代码，不需要Service和Service Interface代码\n";
        promptText += "package应该根据已有的Controller代码上下文来确定。\n";
        promptText += "API定义：\n```\n" + form.apiDescriptionArea.getText() + "\n```\n";
        promptText += "\n已有Controller代码：\n```java\n" + existingCode + "\n```\n";
        promptText += "\nNote:\n1. 只返回完整的代码内容，代码注释使用中文\n2. 代码没有语法错误能正确编译，特别是annotation注解需要换行@Service, @Data需要转行或空格\n3. 参考模仿代码模版的风格，包括文件名以及package的形式\n4. 如果字段信息足够，请使用swagger的ApiModelProperty注解\n5. POJO不需要包含code,msg,data等通用, 因为架构已封装";
        return promptText;
    }

    private void saveGeneratedCode(String fileCode, List<String> generatedList) throws IOException {
        Path targetPath = resolveTargetPath(fileCode);
        // Unparseable blocks are dropped here, and resolveTargetPath has already logged a warning
        // for them.
        if (targetPath == null) {
            return;
        }
        if (FileUtil.exists(targetPath.toString())) {
            // When the target is the controller being extended, the reply already holds the whole
            // controller, so it replaces the file with no merge and no question.
            if (StringUtils.isNotBlank(existingCode)) {
                Path existPath = resolveTargetPath(existingCode);
                if (existPath != null && existPath.equals(targetPath)) {
                    writeCodeFile(fileCode, targetPath, generatedList);
                    pluginLog.debugIn(project, "成功生成代码：" + targetPath);
                    return;
                }
            }
            // Auto-merge sends the existing file and the new code to the AI without asking.
            if (form.autoMergeBox.isSelected()) {
                fileCode = mergeWithExisting(fileCode, targetPath);
            } else {
                // This runs in the background task, so the question is asked on the event thread.
                int[] answer = new int[1];
                ApplicationManager.getApplication().invokeAndWait(() -> answer[0] = JOptionPane.showConfirmDialog(form == null ? null : form.rootPanel, targetPath.toString() + "\n" + "OK -- 合并; No -- 覆盖; Cancel -- 跳过", "文件已存在，是否合并？", JOptionPane.YES_NO_CANCEL_OPTION));
                int ret = answer[0];
                // Cancel skips the file, Yes merges it, and No falls through to overwrite it
                // unchanged. Closing the prompt returns CLOSED_OPTION, which matches neither check
                // and so also overwrites.
                if (ret == JOptionPane.CANCEL_OPTION) {
                    return;
                }
                if (ret == JOptionPane.YES_OPTION) {
                    fileCode = mergeWithExisting(fileCode, targetPath);
                }
            }
        }

        writeCodeFile(fileCode, targetPath, generatedList);
        pluginLog.debugIn(project, "成功生成代码：" + targetPath);
    }

    private void writeCodeFile(String fileCode, Path targetPath, List<String> generatedList) throws IOException {
        // Annotation line breaks are repaired before writing, and the path is recorded before the
        // PSI reformat runs inside a read action.
        CodeTextUtils.writeFile(CodeTextUtils.fixAnnotationNewlines(fileCode), targetPath);
        generatedList.add(targetPath.toString());
        ApplicationManager.getApplication().runReadAction(() -> CodeTextUtils.reformatFile(project, PsiUtils.findPsiFileByPath(project, targetPath.toString())));
    }

    /**
     * Blocks on a single non-streaming query. The generated code is returned unchanged when the
     * existing file is blank or unreadable, or when the reply is empty.
     */
    private static String mergeWithExisting(String fileCode, Path targetPath) {
        try {
            String existFileCode = FileUtil.loadFile(targetPath.toFile(), "UTF-8");
            if (StringUtils.isNotBlank(existFileCode)) {
                String promptText = "用已存在的代码合并AI新生成的代码，生成完成代码，声明和引用以已存在文件为准。仅返回代码内容";
                promptText += "\n已存在代码：\n```java\n" + existFileCode + "\n```\n";
                promptText += "\n生成代码：\n```java\n" + fileCode + "\n```\n";
                String llmResult = GatewayProvider.createDefault().query(promptText);
                if (StringUtils.isNotEmpty(llmResult)) {
                    // Only one Java block is taken from the merge reply.
                    fileCode = CodeTextUtils.extractJavaBlock(llmResult);
                }
            }
        } catch (IOException e) {
            // keep the generated code when the existing file can't be read
        }
        return fileCode;
    }

    /**
     * Use package name / type name / content to determine the target file path
     */
    private Path resolveTargetPath(String fileText) {
        String pkg = CodeTextUtils.getPackageName(fileText);
        String name = CodeTextUtils.getTypeName(fileText);
        if (StringUtils.isBlank(pkg) || StringUtils.isBlank(name)) {
            pluginLog.warn("代码解析失败:" + fileText);
            return null;
        }
        // Only a "service" result is refined further: if the code declares an interface, it is
        // treated as the "iService" type, so interface and implementation can map to different
        // paths.
        String typ = resolveType(name, "controller");
        if (typ.equals("service")) {
            if (CodeTextUtils.hasInterface(fileText)) {
                typ = "iService";
            }
        }
        // The config maps the type, package and type name to a file path, using the modules and
        // directory captured in init.
        String targetPath = codeLocationConfig.getPathOfType(typ, pkg, name);
        return Path.of(targetPath);
    }

    final Map<String, String> collectTemplates() {
        Map<String, String> m = new HashMap<>();
        AppSettingsState s = AppSettingsState.getInstance();
        // Only checked boxes load their template, under the keys "controller", "service" and
        // "iService" that buildPrompt reads.
        loadTemplateWhen(form.controllerBox.isSelected(), "controller", s.controllerCodeTemplate, m, form.rootPanel, form.updateTemplateButton);
        loadTemplateWhen(form.serviceBox.isSelected(), "service", s.serviceCodeTemplate, m, form.rootPanel, form.updateTemplateButton);
        loadTemplateWhen(form.serviceInterfaceBox.isSelected(), "iService", s.iServiceCodeTemplate, m, form.rootPanel, form.updateTemplateButton);
        return m;
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        return form.rootPanel;
    }

    @Override
    protected void dispose() {
        // The form's child components are removed before the base dialog disposes itself.
        form.rootPanel.removeAll();
        super.dispose();
    }
}
