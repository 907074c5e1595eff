/*
 * Opens CommitTemplateDialog prefilled with the current commit message. If the user confirms with
 * OK, the message the dialog builds is written back into the commit panel. It acts only when the
 * commit message control is a CheckinProjectPanel, and being DumbAware it stays available while
 * the IDE is indexing.
 */
package com.sydetix.plugins.xquality.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.vcs.CheckinProjectPanel;
import com.intellij.openapi.vcs.CommitMessageI;
import com.intellij.openapi.vcs.VcsDataKeys;
import com.intellij.openapi.vcs.ui.Refreshable;
import com.sydetix.plugins.xquality.code.XpUserSession;
import com.sydetix.plugins.xquality.log.NotificationLogger;
import com.sydetix.plugins.xquality.ui2.CommitTemplateDialog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CommitMessageHelperAction extends BaseAction implements DumbAware {
    private static final NotificationLogger LOG = new NotificationLogger(CommitMessageHelperAction.class);

    @Override
    public void actionPerformed(@NotNull AnActionEvent event) {
        CommitMessageI commitPanel = findCommitMessage(event);

        event.getProject();
        if (commitPanel instanceof CheckinProjectPanel) {
            CheckinProjectPanel checkinPanel = (CheckinProjectPanel) commitPanel;
            ApplicationManager.getApplication().runReadAction(() -> {
                ApplicationManager.getApplication().invokeLater(() -> {
                    String text = checkinPanel.getCommitMessage();
                    CommitTemplateDialog dialog = new CommitTemplateDialog(checkinPanel, text);
                    dialog.setCommitMessage(text);
                    dialog.show();
                    // Any exit other than OK leaves the commit message as it was.
                    if (dialog.getExitCode() == DialogWrapper.OK_EXIT_CODE) {
                        checkinPanel.setCommitMessage(dialog.form.buildCommitMessage());
                    }

                });
            });
        }

    }

    @Nullable
    private static CommitMessageI findCommitMessage(@Nullable AnActionEvent e) {
        if (e == null) {
            return null;
        } else {
            // The refreshable panel from the data context is preferred, with the commit message
            // control key as fallback. Either may be absent, giving null, which fails the
            // instanceof check in actionPerformed, so nothing happens.
            Object data = Refreshable.PANEL_KEY.getData(e.getDataContext());
            return data instanceof CommitMessageI ? (CommitMessageI)data : VcsDataKeys.COMMIT_MESSAGE_CONTROL.getData(e.getDataContext());
        }
    }

    @Override
    public void update(AnActionEvent anActionEvent) {
        // The action is hidden whenever the user session is not valid.
        anActionEvent.getPresentation().setVisible(XpUserSession.isSessionValid());
    }
}
