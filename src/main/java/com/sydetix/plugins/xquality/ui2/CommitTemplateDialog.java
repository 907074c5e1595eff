/*
 * Builds a commit message from a change type, work-item IDs and a description, filled either by
 * parsing an existing message or from values kept in PropertiesComponent. Pressing OK writes the
 * three fields back under the same keys that the no-message path of init reads. Two extra buttons
 * work on pooled threads and append text to the description. One sends a git diff of the panel's
 * files to the gateway query; the other scans the selected changes for referencing members and
 * appends the impacted-test report. Each result is passed to the event dispatch thread before the
 * text area is changed.
 */
package com.sydetix.plugins.xquality.ui2;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.IconLoader;
import com.intellij.openapi.vcs.CheckinProjectPanel;
import com.intellij.openapi.vcs.changes.Change;
import com.sydetix.plugins.xquality.data.ChangeType;
import com.sydetix.plugins.xquality.data.ReferenceResult;
import com.sydetix.plugins.xquality.log.NotificationLogger;
import com.sydetix.plugins.xquality.services.ActivityRecorder;
import com.sydetix.plugins.xquality.services.ChangedMemberFinder;
import com.sydetix.plugins.xquality.services.GatewayProvider;
import com.sydetix.plugins.xquality.services.ReferenceService;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CommitTemplateDialog extends DialogWrapper {
    private static final NotificationLogger LOG = new NotificationLogger(CommitTemplateDialog.class);

    //模块范围字段前缀
    private static String scopePrefix = "m-";
    public final CommitPanel form = new CommitPanel();

    private final CheckinProjectPanel checkinPanel;
    /**
     * When empty, init fills the form from the stored settings instead of parsing a message.
     */
    private String commitMessage;
    private static String noImpactedTestsMessage = "没有找到相关的引用的影响测试项";

    /**
     * init is called last, after commitMessage is assigned, because init reads that field to
     * decide how to fill the form.
     */
    public CommitTemplateDialog(final CheckinProjectPanel checkinPanel, String commitMessage) {
        super(checkinPanel.getProject());
        form.project = checkinPanel.getProject();
        this.checkinPanel = checkinPanel;

        setTitle("Git提交消息模版");
        setOKButtonText("导入内容");
        setCancelButtonText("取消");
        this.commitMessage = commitMessage;
        init();
    }

    @Override
    protected void init() {
        // setCommitMessage calls init again, so a dialog that is already disposed is left
        // untouched.
        if (isDisposed()) return;
        super.init();
        //如果获取不到消息，则取保存的值
        if(StringUtils.isEmpty(this.commitMessage)) {
            PropertiesComponent pc = PropertiesComponent.getInstance();
            if (StringUtils.isNotEmpty(pc.getValue("changeTypeValue"))) {
                // saveSettings stores the lowercase type such as "feat", so it is upper-cased to
                // match the enum constant FEAT.
                form.changeTypeBox.setSelectedItem(ChangeType.valueOf(pc.getValue("changeTypeValue").toUpperCase()));
            }

            form.workItemIdField.setText(pc.getValue("changeScopeValue"));
            form.descriptionArea.setText(pc.getValue("longDescriptionValue"));
            return;
        }
        //有消息，则根据git消息格式，将内容显示在界面
        String[] lines = this.commitMessage.split("\n\n");
        // 第一行    feat(#ID1,#ID2): work item title
        // 第二行开始   （例子）
        // 需求链接：#ID1
        //  bug链接：#ID1
        Pattern p = Pattern.compile("^((feat)|(fix)|(docs)|(style)|(refactor)|(perf)|(test)|(build)|(ci)|(chore)|(revert))(\\(+.*\\)+):\\s*.*");
        String typeLine = lines[0];
        if( p .matcher(typeLine).find() ) {
            //根据指定格式，分开显示
            form.changeTypeBox.setSelectedItem(ChangeType.valueOf(typeLine.substring( 0, typeLine.indexOf("(") ).toUpperCase()));
            form.workItemIdField.setText(typeLine.substring(typeLine.indexOf("(")+1,typeLine.indexOf(")")).replace("#","").replace(scopePrefix,""));
            String title = typeLine.substring(typeLine.indexOf(":")+1).trim();
            // An empty title leaves the description empty rather than a lone newline; a non-empty
            // title gets a newline so body paragraphs start on their own line.
            if(StringUtils.isEmpty(title)) {
                form.setDescription(title);
            }else{
                form.setDescription(title + "\n");
            }
        }else {
            //没有用指定格式，显示在描述
            form.setDescription(typeLine );
        }

        // Index 0 is the header handled above, so only the body paragraphs are appended.
        for (int i = 0; i < lines.length ; i++) {
            if(i > 0 ) {
                appendDescription(lines[i] + "\n");
            }
        }
    }

    /**
     * Text from a requirement-link or Bug-link marker onward is dropped, so "body\n需求链接：#1" adds
     * only "body\n". Only one marker is checked: when the requirement marker is present, the Bug
     * marker is never looked for.
     */
    private void appendDescription( String desc ) {

        if (StringUtils.isNotEmpty(desc)) {
            if (desc.contains("需求链接：")) {
                desc = desc.substring(0, desc.indexOf("需求链接："));
            } else if (desc.contains("Bug链接：")) {
                desc = desc.substring(0, desc.indexOf("Bug链接："));
            }
            form.setDescription(form.descriptionArea.getText() + desc);
        }
    }

    @Override
    @Nullable
    protected JComponent createCenterPanel() {
        return form.mainPanel;
    }

    @NotNull
    @Override
    protected Action[] createActions() {
        // The two custom actions hold this dialog and append into its description area.
        return new Action[]{
                getOKAction(),
                getCancelAction(),
                new GenerateMessageAction(this),
                new AnalyzeImpactAction(this)
        };
    }

    //保存输入的内容
    private void saveSettings() {
        // Uses the same three keys that init reads when no commit message is given.
        PropertiesComponent pc = PropertiesComponent.getInstance();
        pc.setValue("changeTypeValue", form.getChangeType());
        pc.setValue("changeScopeValue", form.getWorkItemId());
        pc.setValue("longDescriptionValue", form.getDescription());
    }

    @Override
    protected void doOKAction() {
        // Settings are saved before the base class closes the dialog, so the next dialog opened
        // without a message starts from these values.
        saveSettings();
        super.doOKAction();
    }

    private String getCommitMessage() {
        return form.buildCommitMessage();
    }

    @Override
    protected @Nullable ValidationInfo doValidate() {

        //非法判定
        if (StringUtils.isEmpty(form.getChangeType())  ) {
            return new ValidationInfo("类别不允许为空。", form.changeTypeBox);
        }
        // With no IDs, feat, refactor and perf ask for a requirement ID and fix asks for a bug ID.
        // Other types go on to the base check, and in that case the description is not checked.
        if (StringUtils.isEmpty(form.getWorkItemId()) ) {
            switch( form.getChangeType() ) {
                case "feat":
                case "refactor":
                case "perf":
                    return new ValidationInfo("需求ID不允许为空，请复制飞书项目中的需求ID。", form.workItemIdField);
                case "fix":
                    return new ValidationInfo("BUG ID不允许为空，请复制飞书项目中的BUG ID。", form.workItemIdField);
                default:
                    break;
            }
        }else if (StringUtils.isEmpty(form.getDescription())) {
            return new ValidationInfo("描述不允许为空。", form.descriptionArea);
        }
        return super.doValidate();
    }

    @Override
    protected @Nullable @NonNls String getDimensionServiceKey() {
        // DialogWrapper uses this key to remember the dialog's size and position between openings.
        return "Git-Commit-Template-Dialog";
    }

    /**
     * Re-runs init so the form is filled again from the new text.
     */
    public final void setCommitMessage(String text) {
        this.commitMessage = text ;
        init();
    }

    /**
     * Appends a new section after a blank line: "a" plus "b" gives "a\n\nb". An empty area
     * receives str alone.
     */
    public final void appendSection(String str) {
        String descriptionText = form.descriptionArea.getText();
        if (StringUtils.isNotEmpty(descriptionText)) {
            this.form.descriptionArea.setText(descriptionText + "\n\n" + str);
        } else {
            this.form.descriptionArea.setText(str);
        }
    }

    static final class GenerateMessageAction extends AbstractAction {
        private final CommitTemplateDialog dialog;

        public GenerateMessageAction(CommitTemplateDialog commitDialog) {
            super("AI生成提交消息", IconLoader.getIcon("/icons/format.svg"));
            putValue(SHORT_DESCRIPTION, "AI生成提交消息");
            this.dialog = commitDialog;
        }

        @Override
        public final void actionPerformed(ActionEvent e) {
            dialog.generateCommitMessage();
        }
    }


    final void  generateCommitMessage() {


        final Project project = checkinPanel.getProject();
        // Changed file paths are collected and git diff is run inside a read action on a pooled
        // thread. The query then runs on another pooled thread, and the text update is queued on
        // the event dispatch thread, because appendSection changes a Swing component.
        ApplicationManager.getApplication().executeOnPooledThread( () -> ApplicationManager.getApplication().runReadAction( ()-> {
            //读取变更
            List<String> list = new ArrayList<>();
            // Takes the paths of every file in the check-in panel, not only the selected changes.
            checkinPanel.getFiles().stream().iterator().forEachRemaining(f -> list.add(f.getPath()));
            LOG.debug("扫描到的文件路径" + list.size() + "个，准备分析代码变更。。。");
            // The diff is read inside the read action; the call blocks until git's output stream
            // ends.
            String diff = runGitDiff(project, list);

            //请求ai生成
            ApplicationManager.getApplication().executeOnPooledThread( () -> {
                LOG.debug("获取代码变更：" + diff);

                String prompt = "为以下git diff编写一条简短的中文描述性git提交消息。\n" +
                        "使用祈使语气、现在时、主动语态和动词。\n" +
                        "GPT响应将直接传递到git" +
                        "commit中。\n" +
                        "```\n" + diff + "\n" +  "```";

                // The gateway query runs synchronously on this pooled thread.
                String aiMessage = GatewayProvider.createDefault().query(prompt);
                LOG.debug("获取到AI生成的提交消息：" + aiMessage);
                SwingUtilities.invokeLater(() -> appendSection(aiMessage));
            } );

        }));


    }


    /**
     * Builds the same prompt text as generateCommitMessage and returns the gateway's reply on the
     * calling thread.
     */
    private static String requestAiMessage(String lines) {

        LOG.debug("获取代码变更：" + lines);
        StringBuilder sb = new StringBuilder();
        sb.append("为以下git diff编写一条简短的中文描述性git提交消息。\n使用祈使语气、现在时、主动语态和动词。\nGPT响应将直接传递到gitcommit中。\n```\n");
        sb.append(lines).append("\n```");
        return GatewayProvider.createDefault().query(sb.toString());

    }

    /**
     * Reads only the process's standard output and joins its lines with "\n"; a diff that prints
     * nothing gives an empty string.
     */
    private static String runGitDiff(Project project, List<String> list) {
        Process process = startGitDiffProcess(project.getBasePath(), list);
        return new BufferedReader(new InputStreamReader(process.getInputStream())).lines()
                .collect(Collectors.joining("\n"));
    }

    /**
     * Runs "git diff" followed by the given paths from the project base directory. With an empty
     * list, git diffs the whole working tree.
     */
    private static Process startGitDiffProcess(String basePath, List<String> list) {

        List<String> cmdList = new ArrayList<>();
        cmdList.add("git");
        cmdList.add("diff");
        cmdList.addAll(list);
        // Create a process builder
        ProcessBuilder processBuilder = new ProcessBuilder(cmdList);

        // Set the working directory for the process
        File workingDirectory = new File(basePath);
        processBuilder.directory(workingDirectory);

        // Start the process
        Process process = null;
        try {
            process = processBuilder.start();
        } catch (IOException e) {
            LOG.warn("获取代码变更失败：" + e.getMessage());
            // A start failure is logged and then rethrown unchecked, which ends the pooled task
            // that called it.
            throw new RuntimeException("Unable to start git diff process", e);
        }

        return process;
    }

    final static class AnalyzeImpactAction extends AbstractAction {
        private final CommitTemplateDialog dialog;

        public AnalyzeImpactAction(CommitTemplateDialog commitDialog) {
            super("分析影响测试项", IconLoader.getIcon("/icons/Dependency.svg"));
            putValue(SHORT_DESCRIPTION, "分析代码变更影响了哪些测试项");
            this.dialog = commitDialog;
        }

        @Override
        public final void actionPerformed(ActionEvent e) {
            dialog.analyzeImpactedTests();
        }
    }


    final void  analyzeImpactedTests() {
        final Project project = checkinPanel.getProject();

        // The scan runs on a pooled thread, which keeps the dialog responsive while changed members
        // are analysed; it takes its read actions step by step.
        ApplicationManager.getApplication().executeOnPooledThread( () -> {

            Collection<Change> changes = checkinPanel.getSelectedChanges();
            // With nothing selected, only an info notification is shown and the description stays
            // unchanged.
            if (changes.isEmpty() ){
                LOG.showProjectInfo(project,"请先选择要提交的文件");
                return ;
            }
            // A null result means the scan failed or found nothing; the user has already been
            // notified in both cases.
            String msgs = findImpactedTests(project, changes);
            if(msgs!=null){
                SwingUtilities.invokeLater(() -> appendSection(msgs));
            }

        });

    }

    public static String findImpactedTests(Project project, Collection<Change> selChanges) {

        // One result object collects the referencing members found for all changes together.
        ReferenceResult result=new ReferenceResult();
        String errMsg = null;
        try {
            selChanges.forEach(
                    change -> {
                        // Each change gets its own read action, so write actions can run between
                        // changes during a long scan.
                        var list = ReadAction.compute(() -> ChangedMemberFinder.getChangedMembers(project, change));
                        if (list != null) {
                            ReferenceService.scanMembers(project, list, result);
                        }
                    }
            );
        } catch (Exception e) {
            errMsg= "发生异常，" + e.getMessage();
            LOG.warnProjectThrowable(project, errMsg, e);
            ActivityRecorder.record(project, describeChanges(project, selChanges) + ": " + errMsg, false);
            return null;
        }
        // An empty result is still recorded as a successful activity, with the not-found text
        // attached.
        if (result.isEmpty()) {
            //没有扫描到影响的用例
            LOG.createProjectInfoNotification(project, "没有找到相关的引用的影响测试项");
            ActivityRecorder.record(project, describeChanges(project, selChanges) + ": " + "没有找到相关的引用的影响测试项", true);
        } else {
            // The report is formatted inside a read action, and the successful run is recorded
            // before the report is returned.
            String message = ReadAction.compute(result::getPrettyFormatMessage);
            ActivityRecorder.record(project, describeChanges(project, selChanges), true);
            return message;

        }
        return null;
    }

    /**
     * Produces "ProjectName: c1,c2," from each Change's toString, leaving a trailing comma.
     */
    private static String describeChanges(Project project, Collection<Change> selChanges) {
        StringBuilder sb = new StringBuilder();
        sb.append(project.getName()).append(": ");
        selChanges.forEach(c -> {
            sb.append(c).append(",");
        });
        return sb.toString();
    }




}
