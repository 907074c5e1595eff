/*
 * Runs a single-file code review. The file text is read under a read action, and a review panel is
 * then opened on the UI thread. The file is queued with CodeReviewBackgroundManager and a
 * ReviewTask is run. The static helpers turn the results into panel updates, and every update goes
 * through invokeLater so the panel is only changed on the UI thread.
 */
package com.sydetix.plugins.xquality.actions;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.sydetix.plugins.xquality.code.CodeTextUtils;
import com.sydetix.plugins.xquality.listeners.CodeReviewBackgroundManager;
import com.sydetix.plugins.xquality.log.NotificationLogger;
import com.sydetix.plugins.xquality.ui2.DevAssistantFactory;
import com.sydetix.plugins.xquality.ui2.RichReviewWindow;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CodeReviewBase {
    static final Logger LOG = LoggerFactory.getLogger(CodeReviewBase.class);
    static final NotificationLogger pluginLog = new NotificationLogger(CodeReviewBase.class);

    public static void review(final Project project, PsiFile file) {
        ReadAction.run(() -> {
            String code = CodeTextUtils.getFileCodeText(file, false);
            // Creating the panel is UI work, so it is deferred to the UI thread, while the code
            // text was already captured inside the read action.
            ApplicationManager.getApplication().invokeLater(() -> {
                startReview(project, DevAssistantFactory.createFileEditorPanel(project, "评审 -"+file.getName(), file), file, code);
            });
        });
    }



    public static void startReview(Project project, RichReviewWindow resultView, PsiFile file, String code) {
        // Blank code ends here with a notice in the panel, so the file is never queued and no task
        // starts.
        if (StringUtils.isBlank(code)) {
            postMessage(resultView, "没有选中代码或当前的文件无法解析", false);
            return;
        }
        var manager = CodeReviewBackgroundManager.getInstance(project);
        manager.enqueue(file.getVirtualFile());
        ProgressManager.getInstance().run(new ReviewTask(project, "Dev Assistant analysing...", code, project, resultView, file));
    }

    static void showReport(String result, RichReviewWindow resultView) {
        if(StringUtils.isBlank(result)){
            postMessage(resultView, "没有明显缺陷", false);
            return;
        }
        String[] split = result.split("一般潜在缺陷:\n");
        // The assignment strips the serious header from the first part. If what remains is blank
        // or at most five characters, for example three characters, the no-serious-defects line is
        // shown with the general part as extra detail. Otherwise result now holds only the serious
        // part. When the split did not give exactly two parts, result is the whole reply.
        if (split.length==2 && (!StringUtils.isNotBlank(result = split[0].replace("严重缺陷:\n", "")) || result.length() <= 5)) {
            String moreContent = split[1].replace("一般潜在缺陷:\n", "");
            postResult(resultView, "没有明显严重缺陷", moreContent);
            return;
        }
        postMessage(resultView, result, false);
    }

    private static void postResult(RichReviewWindow resultView, String message, String more) {
        ApplicationManager.getApplication().invokeLater(() -> resultView.showMessageWithMore(message, more));
    }

    /**
     * With append false the panel text is replaced, and with true the message goes to
     * updateMessage.
     */
    public static void postMessage(RichReviewWindow resultView, String message, boolean append) {
        ApplicationManager.getApplication().invokeLater(() -> {
            if (append) {
                resultView.updateMessage(message);
            } else {
                resultView.showMessage(message);
            }
        });
    }
}
