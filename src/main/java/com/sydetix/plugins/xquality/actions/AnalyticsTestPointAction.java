/*
 * Editor action that picks a member from the action context, analyses it in the background with
 * AnalysisTask, and shows the result as a new tab in the plugin's tool window. actionPerformed
 * picks the PSI element under the event if it is a PsiMember, and otherwise the first PsiClass in
 * the file. The owning class is the member itself when it is a class, and otherwise its containing
 * class. AnalysisTask calls back into showResult and writes to the shared LOG. update shows the
 * action only while XpUserSession reports a valid session.
 */
package com.sydetix.plugins.xquality.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.SimpleToolWindowPanel;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMember;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;
import com.sydetix.plugins.xquality.code.ActionUtils;
import com.sydetix.plugins.xquality.log.NotificationLogger;
import com.sydetix.plugins.xquality.data.ReferenceResult;
import com.sydetix.plugins.xquality.code.XpUserSession;
import com.sydetix.plugins.xquality.ui2.DevAssistantFactory;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextPane;

import org.jetbrains.annotations.NotNull;

public class AnalyticsTestPointAction extends BaseAction {
    /**
     * Package-private so AnalysisTask can log through the same notification logger.
     */
    static final NotificationLogger LOG = new NotificationLogger(AnalyticsTestPointAction.class);

    public AnalyticsTestPointAction() {
    }

    @Override
    public void actionPerformed(@NotNull final AnActionEvent e) {
        Project project = ActionUtils.getProject(e);
        // Without a project there is nothing to scan or display, so the action does nothing.
        if (project == null) {
            return;
        }

        PsiElement element = e.getData(CommonDataKeys.PSI_ELEMENT);
        PsiMember member;
        if (element instanceof PsiMember) {
            member = (PsiMember) element;
        } else {
            // Searches the file's descendants, so in a file with several classes the first one
            // found is analysed; with no class at all the action returns without starting a task.
            PsiClass firstClass = PsiTreeUtil.findChildOfType(ActionUtils.getPsiFile(e), PsiClass.class);
            if (firstClass != null) {
                member = firstClass;
            } else {
                return;
            }
        }

        PsiClass psiClass;
        if (member instanceof PsiClass) {
            psiClass = (PsiClass) member;
        } else {
            psiClass = member.getContainingClass();
        }

        // Returns at once; the scan and display run later from the background task.
        ProgressManager.getInstance().run(new AnalysisTask(project, "Dev Assistant analysing...", psiClass, member, project));
    }

    /**
     * Launches the same background task as actionPerformed, with a member and class chosen by the
     * caller.
     */
    private static void startAnalysis(Project project, PsiMember pm, PsiClass psiClass) {
        ProgressManager.getInstance().run(new AnalysisTask(project, "Dev Assistant analysing...", psiClass, pm, project));
    }


    /**
     * Builds a closable tab, titled with the member's name, that holds a scrollable text pane with
     * the formatted result.
     */
    static void showResult(final Project project, PsiMember member, ReferenceResult referenceResult) {
        // This is called from the background analysis task. invokeLater moves the Swing and tool
        // window work onto the event thread.
        ApplicationManager.getApplication().invokeLater(() -> {
            ToolWindow toolWindow = DevAssistantFactory.findToolWindow(project);
            JPanel panel = new JPanel(new GridLayout(1, 1));
            JTextPane msgTextPane = new JTextPane();
            JBScrollPane scrollPane = new JBScrollPane(msgTextPane, JBScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JBScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            panel.add(scrollPane);
            panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            SimpleToolWindowPanel toolWindowPanel = new SimpleToolWindowPanel(true);
            toolWindowPanel.add(panel);
            Content content = ApplicationManager.getApplication().getService(ContentFactory.class).createContent(toolWindowPanel, member.getName(), false);
            content.setCloseable(true);
            // Inserting at index getContentCount() appends at the end, so each analysis adds a new
            // tab rather than replacing an earlier one.
            toolWindow.getContentManager().addContent(content, toolWindow.getContentManager().getContentCount());
            msgTextPane.setText(referenceResult.getPrettyFormatMessage());
            // Selecting the new tab and showing a hidden window puts the latest result in front.
            toolWindow.getContentManager().setSelectedContent(content);
            if (!toolWindow.isVisible()) {
                toolWindow.show();
            }
        }, ModalityState.defaultModalityState());
    }


    /**
     * Same selection rule as actionPerformed, but returns null when the element is not a member
     * and the file has no class.
     */
    private static PsiMember findMember(final AnActionEvent e) {
        PsiMember member;
        PsiElement element = e.getData(CommonDataKeys.PSI_ELEMENT);
        if (element instanceof PsiMember) {
            member = (PsiMember) element;
        } else {
            member = PsiTreeUtil.findChildOfType(ActionUtils.getPsiFile(e), PsiClass.class);
        }
        return member;
    }

    /**
     * A class is its own owner; any other member maps to its containing class.
     */
    private static PsiClass getClassOf(PsiMember member) {
        if (member instanceof PsiClass) {
            return (PsiClass) member;
        }
        return member.getContainingClass();
    }

    @Override
    public void update(AnActionEvent e) {
        // Only the visibility is changed, so when the session is invalid the action is hidden
        // rather than greyed out.
        e.getPresentation().setVisible(XpUserSession.isSessionValid());
    }


}
