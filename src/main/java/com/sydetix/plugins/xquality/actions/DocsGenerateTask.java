/*
 * Background task that turns the method captured from DocsGenerateAction into a documentation
 * prompt and streams the AI answer into a new editor panel. The work moves across threads in
 * order: PSI reads and prompt building under a read action, then panel creation on the UI thread,
 * then the streaming call on a pooled thread that feeds DocsResultConsumer.
 */
package com.sydetix.plugins.xquality.actions;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiMethod;
import com.sydetix.plugins.xquality.code.PsiUtils;
import com.sydetix.plugins.xquality.services.GatewayProvider;
import com.sydetix.plugins.xquality.ui2.DevAssistantFactory;
import com.sydetix.plugins.xquality.ui2.RichReviewWindow;

import org.jetbrains.annotations.NotNull;

final class DocsGenerateTask extends Task.Backgroundable {
    private Application application;
    private Project project;
    private DocsGenerateAction owner;
    /** Taken when the task is made, so a later run of the shared action cannot change it. */
    private final PsiMethod targetMethod;

    /**
     * title is shown on the progress indicator. project is the project used for lookups and the
     * output window.
     */
    DocsGenerateTask(DocsGenerateAction owner, Project taskProject, String title, Application application, Project project) {
        super(taskProject, title, true);
        this.owner = owner;
        this.targetMethod = owner.targetMethod;
        this.application = application;
        this.project = project;
    }

    public void run(@NotNull ProgressIndicator indicator) {
        indicator.setIndeterminate(true);
        indicator.setText("Dev Assistant analysing...");
        if (!indicator.isRunning()) {
            indicator.start();
        }
        application.runReadAction(() -> {
            String uri = PsiUtils.getFullMappingPath(targetMethod);
            Module module = PsiUtils.getModuleOf(project, targetMethod);
            String prompt = owner.buildDocsPrompt(targetMethod, module, uri);
            application.invokeLater(() -> {
                // The panel is created on the UI thread and titled with a fixed prefix followed by
                // the mapping path.
                RichReviewWindow output = DevAssistantFactory.createEditorPanel(project, "接口文档-" + uri);
                DocsResultConsumer consumer = new DocsResultConsumer(output);
                // Streaming runs off the UI thread so the window stays responsive while chunks
                // arrive.
                application.executeOnPooledThread(()->{
                    GatewayProvider.createDefault().streamText(prompt, consumer, indicator);
                });
            });
        });
        // run only schedules the UI and streaming steps and does not wait for them; the same
        // indicator object is also handed to the streaming call.
        if (indicator.isRunning()) {
            indicator.stop();
        }
    }
}
