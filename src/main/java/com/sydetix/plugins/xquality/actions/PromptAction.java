/*
 * Action for one stored prompt template. It gathers code from the editor, shows an editable
 * confirmation dialog with the template and that code, and on confirmation sends the combined text
 * to the assistant. Code comes from the editor selection if there is one. Otherwise it comes from
 * the method at the caret, or from the whole file when no element is under the caret. When the
 * template's withCode flag is off, code is dropped unless it came from a selection. The confirm
 * callback joins the edited prefix and content with a newline, calls
 * DevAssistantFactory.askAssistant and records the usage with the elapsed milliseconds.
 */
package com.sydetix.plugins.xquality.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import com.sydetix.plugins.xquality.code.ActionUtils;
import com.sydetix.plugins.xquality.data.PromptData;
import com.sydetix.plugins.xquality.code.CodeTextUtils;
import com.sydetix.plugins.xquality.code.PsiUtils;
import com.sydetix.plugins.xquality.services.ActivityRecorder;
import com.sydetix.plugins.xquality.ui2.ConfirmDialog;
import com.sydetix.plugins.xquality.ui2.DevAssistantFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 自定义Prompt
 */
final class PromptAction extends AnAction {
    /**
     * Supplies the template text shown as the prefix, the withCode flag and the name used in the
     * dialog title and usage record.
     */
    private PromptData promptData;
    private PromptActionGroup owner;

    PromptAction(final String text, final PromptData promptData) {
        super(text);
        this.promptData = promptData;
    }

    public final void actionPerformed(@NotNull final AnActionEvent e) {
        final Project project = e.getProject();
        Editor editor = e.getData(CommonDataKeys.EDITOR);
        // With no project the action does nothing; no dialog is shown.
        if (null != project) {
            boolean hasSelection = false;
            String codeText = "";
            String contextDesc = "";
            // hasSelection is set only on this branch; it later keeps the selected code even when
            // the template does not ask for code.
            if (editor != null && editor.getSelectionModel() != null && editor.getSelectionModel().hasSelection()) {
                // 是否有选中的代码

                hasSelection = true;
                codeText = editor.getSelectionModel().getSelectedText();
                contextDesc = "选中的内容";
            } else {
                // 提问当前函数
                PsiElement targetElement = PsiUtils.getTargetElementAtCaret(e);
                if (targetElement != null) {
                    // A target that is not a method leaves both the code and the hint empty; the
                    // whole-file fallback runs only when there is no target at all.
                    if ((targetElement instanceof PsiMethod)) {
                        PsiMethod psiMethod = (PsiMethod) targetElement;
                        codeText = psiMethod.getText();
                        contextDesc = "当前方法";
                    }
                } else {
                    // 提问当前文件
                    codeText = CodeTextUtils.getFileCodeText(ActionUtils.getPsiFile(e), false);
                    contextDesc = "当前文件";
                }
            }
            // Example: with withCode false and the caret inside a method, the method text is
            // cleared and the content box opens empty; with a selection, the selected text stays.
            if (!promptData.getWithCode() && !hasSelection) {
                //不需要带上代码
                codeText = "";
                contextDesc = "";
            }

            final JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
            // A preferred size of 600 by 400 pixels gives the two 10-row text areas room in the
            // dialog.
            mainPanel.setPreferredSize(new Dimension(600, 400));

            final JPanel tpl = new JPanel(new BorderLayout(10, 10));
            final JLabel tplLabel = new JLabel("前缀：");
            tplLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            tpl.add(tplLabel, BorderLayout.WEST);
            final JTextArea tplTextArea = new JTextArea(10, 30);
            tplTextArea.setWrapStyleWord(true); // 按单词边界换行
            tplTextArea.setLineWrap(true); // 允许自动换行
            final JScrollPane scrollPane = new JScrollPane(tplTextArea);
            tpl.add(scrollPane, BorderLayout.CENTER);
            // The prefix area starts with the template text; the user's edits, not the stored
            // template, are what get sent.
            tplTextArea.setText(promptData.getPrompt());
            mainPanel.add(tpl, BorderLayout.NORTH);

            final JPanel msg = new JPanel(new BorderLayout(10, 10));
            final JLabel mLabel = new JLabel("内容：");
            mLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            msg.add(mLabel, BorderLayout.WEST);
            final JTextArea msgTextArea = new JTextArea(10, 30);
            msgTextArea.setWrapStyleWord(true);
            msgTextArea.setLineWrap(true);
            JPanel center = new JPanel(new BorderLayout(0, 0));
            JScrollPane msgScrollPane = new JScrollPane(msgTextArea);
            center.add(msgScrollPane, BorderLayout.CENTER);
            JLabel hintLabel = new JLabel("");
            hintLabel.setHorizontalAlignment(SwingConstants.LEFT);
            center.add(hintLabel, BorderLayout.SOUTH);
            // The hint names where the content came from, in parentheses, and is blank when no
            // code was collected.
            if (StringUtils.isNotEmpty(contextDesc)) {
                hintLabel.setText("(" + contextDesc + ")");
            } else {
                hintLabel.setText("");
            }
            msg.add(center, BorderLayout.CENTER);
            msgTextArea.setText(codeText);
            mainPanel.add(msg, BorderLayout.CENTER);

            mainPanel.show(true);
            // 用户确认，提交给agent
            final StringBuilder sb = new StringBuilder();
            // The builder is created on each run of the action, so text from an earlier
            // confirmation does not carry over into a new dialog.
            ConfirmDialog dialog = new ConfirmDialog(null, mainPanel, "Prompt确认-" + promptData.name, true, confirmEvent -> {
                // The timer starts inside the callback, so the recorded time covers only building
                // the text and the askAssistant call.
                long t1 = System.currentTimeMillis();
                // 获取用户编辑后的命令
                sb.append(tplTextArea.getText()).append("\n");
                // 装载代码
                sb.append(msgTextArea.getText());
                // 弹出窗口提交给AI
                DevAssistantFactory.askAssistant(e.getProject(), sb.toString());

                // Example: if the callback takes 120 ms for a template named Explain, the record
                // reads "120ms,AI提示语:Explain".
                ActivityRecorder.recordPromptUsage(project, (System.currentTimeMillis() - t1) + "ms,AI提示语:" + promptData.name);
            }, cancelEvent -> {
            });
            dialog.setVisible(true);
        }
    }
}
