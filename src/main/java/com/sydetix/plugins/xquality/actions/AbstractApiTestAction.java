/*
 * Editor action that asks an AI service for a curl request for the method at the caret and adds
 * the result to the X-API tool window's request tree. actionPerformed can first collect free text
 * in a dialog. It then starts a background task that reads the method's info under a read lock,
 * calls buildPrompt to get the AI reply, and passes a non-empty reply to handleResult. The task
 * records the elapsed time through ActivityRecorder. Subclasses change the AI call, the result
 * handling, the action id and the action name by overriding those four methods, and update decides
 * when the action is visible.
 */
package com.sydetix.plugins.xquality.actions;

import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.sydetix.plugins.xquality.code.ActionUtils;
import com.sydetix.plugins.xquality.code.CodeTextUtils;
import com.sydetix.plugins.xquality.code.PsiUtils;
import com.sydetix.plugins.xquality.code.XpUserSession;
import com.sydetix.plugins.xquality.data.APINode;
import com.sydetix.plugins.xquality.data.APINodeData;
import com.sydetix.plugins.xquality.data.BaseNode;
import com.sydetix.plugins.xquality.data.CurlEntity;
import com.sydetix.plugins.xquality.data.FolderNode;
import com.sydetix.plugins.xquality.log.NotificationLogger;
import com.sydetix.plugins.xquality.services.ActivityRecorder;
import com.sydetix.plugins.xquality.services.CurlUtils;
import com.sydetix.plugins.xquality.ui2.ApiToolWindowFactory;
import com.sydetix.plugins.xquality.ui2.ConfirmDialog;
import com.sydetix.plugins.xquality.ui.apitool.APIListPanel;
import com.sydetix.plugins.xquality.ui.apitool.APIRequesterPanel;
import com.sydetix.plugins.xquality.ui.apitool.ApiListPanel;

import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 生成调用该接口的curl, 且自动导入X-API中
 *
 */
public class AbstractApiTestAction extends BaseAction {

    static final NotificationLogger log = new NotificationLogger(AbstractApiTestAction.class);
    //弹框输入需求文档/测试要求
    private boolean showDialog = true;
    /**
     * Not set by actionPerformed: one action instance serves every invocation, so each one hands
     * its method to its own background task as a local.
     */
    PsiMethod targetMethod;

    /**
     * Pattern for the method description in each activity record, for example
     * boot=order-service,uri=/orders/{id},method=GET, with boot left empty when the method has no
     * module.
     */
    private final static String methodInfoFormat =  "boot=%s,uri=%s,method=%s";

    /**
     * Identifier written into each activity record right after the elapsed time; subclasses
     * override it so records from different actions can be told apart.
     */
    public String getActionId(){
        return "002";
    }

    public AbstractApiTestAction() {
        this(true);
    }

    /**
     * The no-argument form shows the requirements dialog; MultiCurlAction passes false to skip it,
     * which leaves the prompt text empty.
     */
    public AbstractApiTestAction(boolean showDialog) {
        this.showDialog = showDialog;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        Project project = ActionUtils.getProject(e);
        // Only the dialog's first callback fills this, with the text area's contents; it stays
        // empty when the dialog is off or that callback does not run, and buildPrompt then gets an
        // empty context.
        StringBuilder prompt = new StringBuilder();
        if (showDialog) {
            JPanel panel = new JPanel();
            panel.setPreferredSize(new Dimension(800, 600));
            JTextArea textArea = new JTextArea();
            panel.add(textArea);
            new ConfirmDialog(null, panel, "输出测试要求/需求文档/测试用例", true, x -> prompt.append(textArea.getText()), y -> {
            }).show();
        }
        PsiElement targetElement = PsiUtils.getTargetElementAtCaret(e);
        // Only a PsiMethod at the caret goes further; on any other element, or none, no task is
        // started.
        if (targetElement == null) {
            return;
        }
        if (!(targetElement instanceof PsiMethod)) {
            return;
        }
        PsiMethod targetMethod = (PsiMethod) targetElement;
        // The task is cancellable (third argument true) and runs off the UI thread, so the
        // blocking AI call does not freeze the editor.
        ProgressManager.getInstance().run(new Task.Backgroundable(project, "XP Dev Assistant generating code...", true) {
            public void run(@NotNull ProgressIndicator indicator) {
                indicator.setIndeterminate(true);
                indicator.setText("Generating code...");
                // handleResult runs under the read lock, so subclasses may read PSI there but must
                // hand UI work to invokeLater. buildPrompt, which waits for the AI, runs without it
                // and takes it only for its own PSI reads.
                // Timing covers the AI call and result handling, not the dialog.
                final long actionStart = System.currentTimeMillis();
                // Computed under a read action because it reads PSI from this background thread,
                // and computed before the AI call so that both the failure record and the success
                // record carry it.
                String methodInfo = ReadAction.compute(() -> buildMethodInfo(project, targetMethod));
                indicator.setText("Ask ai...");
                String aiResult = buildPrompt(prompt, project, targetMethod);
                System.out.println("test-11");
                // An empty or null reply is reported to the user and recorded with success false,
                // and handleResult is not called.
                if (!StringUtils.isNotEmpty(aiResult)) {
                    log.showInfo("AI没有返回, 请重试");
                    ActivityRecorder.record(project, System.currentTimeMillis() - actionStart + "ms," + getActionId() + "," + methodInfo, false);
                    return;
                }

                System.out.println("test-12");
                indicator.setText("Handle ai result...");
                ReadAction.run(() -> handleResult(aiResult, project, targetMethod));
                System.out.println("test-13");
                // Recorded as success once handleResult returns, whatever it did; the line reads
                // like 5230ms,002,boot=...,uri=...,method=...
                ActivityRecorder.record(project, System.currentTimeMillis() - actionStart + "ms," + getActionId() + "," + methodInfo, true);
            }
        });

    }

    /**
     * Default AI call: the collected dialog text goes as context to CurlUtils.generateCurl for
     * this method, and that reply string is returned unchanged.
     */
    public String buildPrompt(StringBuilder prompt, Project project, PsiMethod method) {
        String context = prompt.toString();
        return CurlUtils.generateCurl(method, context);
    }


    /**
     * Default handling reads the reply as curl JSON. The parsed entity gets the module name as its
     * boot (empty when there is no module) and a UUID, and is then loaded into the requester panel
     * and added as a node under a folder named from the mapping path.
     */
    public void handleResult(String aiResult, Project project, PsiMethod method) {
        if (!StringUtils.isNotEmpty(aiResult)) {
            return;
        }
        CurlEntity curlData = CurlUtils.parseCurlJson(aiResult);
        CurlUtils.addModuleNameToUrl(project, method, curlData);
        Module module = PsiUtils.getModuleOf(project, method);
        String boot = "";
        if (module != null) {
            boot = module.getName();
        }
        // Boot and UUID are set only on a parsed entity; a null entity is still passed on to the
        // panel and to the node data below.
        if (curlData != null) {
            curlData.setBoot(boot);
            CurlUtils.assignUuid(curlData);
        }

        // These PSI reads happen here, under the caller's read action, because the invokeLater
        // runnable below runs later on the UI thread, outside that read action.
        APINodeData methodData = PsiUtils.toApiNodeData(method);
        String uri = PsiUtils.getFullMappingPath(method);
        String folderName = com.sydetix.plugins.xquality.code.CurlUtils.appendSuiteSuffix(uri);
        // The folder name is the mapping path plus a suite suffix, so repeated runs on one
        // endpoint use the same folder name.
        FolderNode folderNode = new FolderNode(new APINodeData(folderName));

        // Tree and panel changes run on the event thread; NON_MODAL makes them wait while any
        // modal dialog is open.
        ApplicationManager.getApplication().invokeLater(() -> {
            ApiListPanel apiListPanel = (ApiListPanel) ApiToolWindowFactory.findContentComponent(project, "X-API");
            // If the X-API tool window content cannot be found, the result is dropped without
            // notice.
            if (apiListPanel == null) {
                return;
            }
            APIRequesterPanel requesterPanel = apiListPanel.requesterPanel;
            String actionName = getActionName();
            if (actionName != null){
                requesterPanel.loadFrom = actionName;
            }
            requesterPanel.loadData(curlData, method);
            APINodeData apiNodeData = new APINodeData(curlData, null);
            apiNodeData.setMethodInfo(methodData);
            BaseNode rootNode = (BaseNode) apiListPanel.listPanel.tree.getModel().getRoot();
            APIListPanel listPanel = apiListPanel.listPanel;
            APINode apiNode = new APINode(apiNodeData);
            listPanel.tree.addNode(apiNode, folderNode, rootNode);
        }, ModalityState.NON_MODAL);
    }

    /**
     * Hook for subclasses; a non-null name is stored as the requester panel's loadFrom, and null
     * leaves the previous value in place.
     */
    public String getActionName(){
        return null;
    }

    /**
     * In popup menus the action shows only for a valid session and a caret on a method with a
     * mapping annotation; elsewhere only the session matters. Without an editor, project or PSI
     * file the method returns before touching the presentation, so visibility stays as it was.
     */
    @Override
    public void update(@NotNull AnActionEvent e) {
        boolean sessionValid = XpUserSession.isSessionValid();
        DataContext data = e.getDataContext();
        Editor editor = CommonDataKeys.EDITOR.getData(data);
        Project project = CommonDataKeys.PROJECT.getData(data);
        if (editor == null || project == null) {
            return;
        }
        PsiFile file = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
        if (file == null) {
            return;
        }
        //分析当前代码是否在接口上, 如果是, 则显示
        boolean isApi = false;
        // The caret lookup runs only for file types that CodeTextUtils accepts as code; in other
        // files isApi stays false.
        if (CodeTextUtils.isCodeExtension(file.getFileType().getName())) {
            PsiElement targetElement = PsiUtils.getTargetElementAtCaret(e);
            if (targetElement != null && targetElement instanceof PsiMethod) {
                PsiMethod targetMethod = (PsiMethod) targetElement;
                isApi = PsiUtils.hasMappingAnnotation(targetMethod);
            }
        }
        boolean isPopup = false;
        // A failing isPopupPlace call is printed and treated as a non-popup place, so the session
        // check alone decides.
        try {
            isPopup = ActionPlaces.isPopupPlace(e.getPlace());
        }catch (Exception ex){
            ex.printStackTrace();
            System.out.println("ActionPlaces.isPopupPlace error");
        }
        if (isPopup) {
            e.getPresentation().setVisible(sessionValid && isApi);
        } else {
            e.getPresentation().setVisible(sessionValid);
        }
    }

    /**
     * Builds the activity-record description from PSI, so callers must hold a read lock, as
     * actionPerformed does through ReadAction.compute.
     */
    public static String buildMethodInfo(Project project, PsiMethod method) {
        String uri = PsiUtils.getFullMappingPath(method);
        Module module = PsiUtils.getModuleOf(project, method);
        String boot = "";
        if (module != null) {
            boot = module.getName();
        }
        String httpMethod = PsiUtils.getHttpMethodOf(method);
        return String.format(methodInfoFormat, boot, uri, httpMethod);
    }

}
