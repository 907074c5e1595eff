/*
 * Starts a code review of the current file, or of the editor's selection, shown in a panel created
 * by DevAssistantFactory. actionPerformed opens the panel and posts a waiting message first.
 * Inside a read action it then builds the code text and passes it, with the panel, to
 * CodeReviewBase.startReview. update shows the action only when the user session is valid and the
 * event carries a file.
 */
package com.sydetix.plugins.xquality.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.sydetix.plugins.xquality.code.ActionUtils;
import com.sydetix.plugins.xquality.code.CodeTextUtils;
import com.sydetix.plugins.xquality.code.XpUserSession;
import com.sydetix.plugins.xquality.log.NotificationLogger;
import com.sydetix.plugins.xquality.ui2.DevAssistantFactory;
import com.sydetix.plugins.xquality.ui2.RichReviewWindow;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CodeReviewAction extends BaseAction implements DumbAware {
    private static Logger LOG = LoggerFactory.getLogger(CodeReviewAction.class);
    private static NotificationLogger tracer = new NotificationLogger(CodeReviewAction.class);

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        Project project = ActionUtils.getProject(e);
        PsiFile psiFile = ActionUtils.getPsiFile(e);
        // The panel title is a fixed prefix followed by the file name.
        String title = "评审 -" + psiFile.getName();
        RichReviewWindow window = DevAssistantFactory.createFileEditorPanel(project, title, psiFile);
        // The waiting message is posted before the code text is built, so the panel shows it while
        // the review is prepared.
        CodeReviewBase.postMessage(window, "AI比较耗时，稍等片刻...", false);
        Editor editor = CommonDataKeys.EDITOR.getData(e.getDataContext());
        // runReadAction runs the lambda synchronously on the calling thread, so startReview is
        // also called inside the read action.
        ApplicationManager.getApplication().runReadAction(() -> {
            String codeText;

            SelectionModel sm = editor != null ? editor.getSelectionModel() : null;
            if (sm != null && editor.getSelectionModel().hasSelection()) {
                // getLineNumber is zero-based, so adding 1 gives the selection's one-based first
                // line. For example, a selection that starts on the fifth document line is
                // numbered from 5.
                codeText = CodeTextUtils.addLineNumbers(editor.getSelectionModel().getSelectedText(), editor.getDocument().getLineNumber(editor.getSelectionModel().getSelectionStart()) + 1);
            } else {
                // With no editor or no selection, the whole file's text is reviewed.
                codeText = CodeTextUtils.getFileCodeText(psiFile, false);
            }
            CodeReviewBase.startReview(project, window, psiFile, codeText);
        });
    }

    @Override
    public void update(AnActionEvent e) {
        // The action is hidden unless the user session is valid and the event carries a file.
        e.getPresentation().setVisible(XpUserSession.isSessionValid() && ActionUtils.getPsiFile(e) != null);
    }
}
