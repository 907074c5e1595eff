/*
 * Runs a test-point reference scan for one class member as a cancellable background task and hands
 * the result to the action that displays it. The constructor stores the class, member and project.
 * run() reads a display name, builds a one-entry class-to-members map and calls
 * ReferenceService.scanReferences. It then passes the result to
 * AnalyticsTestPointAction.showResult and records success or failure with ActivityRecorder. The
 * progress indicator is started only if it is not already running, and the finally block stops it
 * whether the scan succeeds or throws.
 */
package com.sydetix.plugins.xquality.actions;

import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMember;
import com.sydetix.plugins.xquality.data.ReferenceResult;
import com.sydetix.plugins.xquality.services.ActivityRecorder;
import com.sydetix.plugins.xquality.services.ReferenceService;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

final class AnalysisTask extends Task.Backgroundable {
    private PsiClass psiClass;
    private PsiMember member;
    /**
     * Used for the scan, the log and the recorder; the superclass gets taskProject instead, and
     * both callers in AnticsTestPointAction pass the same project for the two.
     */
    private Project project;

    AnalysisTask(final Project taskProject, final String title, final PsiClass psiClass, final PsiMember member, final Project project) {
        // The third argument makes the task cancellable from the progress UI.
        super(taskProject, title, true);
        this.psiClass = psiClass;
        this.member = member;
        this.project = project;
    }

    public final void run(@NotNull final ProgressIndicator indicator) {
        indicator.setIndeterminate(true);
        indicator.setText("Dev Assistant analysing...");
        if (!indicator.isRunning()) {
            indicator.start();
        }

        // 在异步线程中调用. Only the names are read in a read action here: the scan takes one per
        // member itself, so pending write actions do not wait for the whole scan.
        String name = ReadAction.compute(() -> this.psiClass.getName() + " # " + this.member.getName());
        // One key, psiClass, maps to a one-element list holding member; when the member is the
        // class itself, the same object is both the key and the list entry.
        Map<PsiClass, List<PsiMember>> classAndMethods = new HashMap<>(Collections.singletonMap(this.psiClass, Collections.singletonList(this.member)));
        classAndMethods.put(this.psiClass, List.of(this.member));
        try {
            // 开始扫描
            AnalyticsTestPointAction.LOG.debugIn(this.project, "开始分析: " + name + "的测试点");
            ReferenceResult referenceResult = ReferenceService.scanReferences(this.project, classAndMethods);
            AnalyticsTestPointAction.LOG.debugIn(this.project, "分析完成: " + name + "的测试点，准备展示结果");
            AnalyticsTestPointAction.showResult(this.project, this.member, referenceResult);
            AnalyticsTestPointAction.LOG.debugIn(this.project, "分析完成: " + name + "的测试点，展示结果");
            ActivityRecorder.recordTestPointAnalysis(this.project, name, true);
        } catch (Exception ex) {
            AnalyticsTestPointAction.LOG.warn(name + ", 发生意外: " + ex.getMessage());
            ActivityRecorder.recordTestPointAnalysis(this.project, name + ", 发生意外: " + ex.getMessage(), false);
        } finally {
            // Stopping in finally ends the indicator on both the success and the exception path.
            if (indicator.isRunning()) {
                indicator.stop();
            }
        }
    }
}
