/*
 * Sends the source files touched by the commits selected in the VCS log to code review.
 * actionPerformed asks ChangedMemberFinder for the classes each commit changed, collects their
 * distinct virtual files in commit order, and passes the list to the inherited reviewFiles. update
 * hides the action while no valid session exists.
 */
package com.sydetix.plugins.xquality.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.VcsDataKeys;
import com.intellij.openapi.vcs.VcsKey;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.vcs.log.CommitId;
import com.intellij.vcs.log.VcsLog;
import com.intellij.vcs.log.VcsLogDataKeys;
import com.sydetix.plugins.xquality.code.XpUserSession;
import com.sydetix.plugins.xquality.log.NotificationLogger;
import com.sydetix.plugins.xquality.services.ChangedMemberFinder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class VcsLogCodeReviewAction extends CodeReviewBatchAction {
    private static final NotificationLogger LOG =
            new NotificationLogger(VcsLogCodeReviewAction.class);

    @Override
    public void actionPerformed(@NotNull final AnActionEvent e) {
        Project project = e.getProject();
        VcsKey vcs = VcsDataKeys.VCS.getData(e.getDataContext());
        VcsLog log = VcsLogDataKeys.VCS_LOG.getData(e.getDataContext());
        // If the data context lacks a VCS log or VCS key, the action silently does nothing.
        if (log == null || vcs == null) {
            return;
        }

        List<CommitId> commits = log.getSelectedCommits();
        List<VirtualFile> files = new ArrayList<>();
        commits.forEach(it -> {
            try {
                List<PsiClass> classes = ChangedMemberFinder.getChangedClasses(project, it);
                classes.forEach(psiClass -> {
                    // contains scans the list linearly and keeps files unique, so two changed
                    // classes in one file add that file once.
                    if (files.contains(psiClass.getContainingFile().getVirtualFile())) {
                        return;
                    }
                    files.add(psiClass.getContainingFile().getVirtualFile());
                });
            } catch (IOException ex) {
                // An IOException from any commit is rethrown unchecked. That ends the loop, so
                // reviewFiles is never reached.
                throw new RuntimeException(ex);
            }
        });

        this.reviewFiles(project, files);
    }

    @Override
    public void update(AnActionEvent e) {
        e.getPresentation().setVisible(XpUserSession.isSessionValid());
    }
}
