/*
 * Variant of the curl action that asks the AI for several requests for one endpoint and adds them
 * all to the X-API tree as one batch. It skips the requirements dialog, so the AI call gets an
 * empty context. It also replaces the base JSON handling with parsing of plain curl commands. The
 * inherited actionPerformed still drives each run, so a run writes the base success record as well
 * as the record made here after the nodes are added.
 */
package com.sydetix.plugins.xquality.actions;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiMethod;
import com.sydetix.plugins.xquality.code.PsiUtils;
import com.sydetix.plugins.xquality.data.APINode;
import com.sydetix.plugins.xquality.data.APINodeData;
import com.sydetix.plugins.xquality.data.BaseNode;
import com.sydetix.plugins.xquality.data.CurlEntity;
import com.sydetix.plugins.xquality.data.FolderNode;
import com.sydetix.plugins.xquality.log.NotificationLogger;
import com.sydetix.plugins.xquality.services.ActivityRecorder;
import com.sydetix.plugins.xquality.services.CurlUtils;
import com.sydetix.plugins.xquality.ui2.ApiToolWindowFactory;
import com.sydetix.plugins.xquality.ui.apitool.ApiListPanel;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 生成调用该接口的多个CURL, 且自动导入X-API列表中
 *
 */
public class MultiCurlAction extends AbstractApiTestAction {

    private static final NotificationLogger LOG = new NotificationLogger(MultiCurlAction.class);

    public MultiCurlAction() {
        super(false);
    }

    @Override
    public final String getActionId(){
        return "003";
    }

    @Override
    public final String buildPrompt(StringBuilder prompt,  Project project, PsiMethod method) {
        // Mode many asks for multiple curl commands; the last argument is passed as null.
        return CurlUtils.generateCurlByMode(method, prompt.toString(),"many", null);
    }

    @Override
    public final void handleResult(String aiResult, Project project, PsiMethod method) {
        if (!StringUtils.isNotEmpty(aiResult)) {
            return;
        }
        List<CurlEntity> curlEntities = com.sydetix.plugins.xquality.code.CurlUtils.parseCurlCommands(aiResult);
        // An empty parse result is reported to the user, and nothing is added to the tree.
        if (curlEntities.isEmpty()) {
            LOG.showInfo("解析curl命令失败");
            return;
        }
        String uri = PsiUtils.getFullMappingPath(method);
        String moduleName = "";
        Module module = PsiUtils.getModuleOf(project, method);
        if (module != null) {
            moduleName = module.getName();
        }
        APINodeData methodData = PsiUtils.toApiNodeData(method);
        String folderName = com.sydetix.plugins.xquality.code.CurlUtils.appendSuiteSuffix(uri);
        FolderNode folderNode = new FolderNode(new APINodeData(folderName));

        // Timing starts here, so this record covers only the wait for the UI thread and node
        // creation, not the AI call.
        final long startTime = System.currentTimeMillis();
        // This copy is needed because moduleName is reassigned above, and a lambda can only
        // capture effectively final locals.
        final String finalModuleName = moduleName;
        ApplicationManager.getApplication().invokeLater(() -> {
            ApiListPanel apiListPanel = (ApiListPanel) ApiToolWindowFactory.findContentComponent(project, "X-API");
            if (apiListPanel == null) {
                return;
            }
            List<APINode> apiNodeList = new ArrayList<>(curlEntities.size());
            for (CurlEntity curlEntity : curlEntities) {
                // Each command string is parsed again into a full entity. The entity gets a
                // module-adjusted URL and a UUID from CurlUtils, then its uri is set to the
                // method's mapping path and its boot to the module name.
                CurlEntity entity = CurlUtils.parseCurl(curlEntity.getCurlCommandStr());
                CurlUtils.addModuleNameToUrl(project, method, entity);
                CurlUtils.assignUuid(entity);
                if (entity != null) {
                    entity.setUri(uri);
                    entity.setBoot(finalModuleName);
                }
                APINodeData apiNodeData = new APINodeData(entity, null);
                apiNodeData.setMethodInfo(methodData);
                apiNodeData.setSaveStatus(2);
                APINode apiNode = new APINode(apiNodeData);
                apiNodeList.add(apiNode);
            }
            BaseNode rootNode = (BaseNode) apiListPanel.listPanel.tree.getModel().getRoot();
            // All nodes go into the tree in a single addNodes call, under the one folder for this
            // endpoint.
            apiListPanel.listPanel.tree.addNodes(apiNodeList, folderNode, rootNode);

            ActivityRecorder.record(project, System.currentTimeMillis() - startTime + "ms," + getActionId() + ", multi case batch curl", true);
        });
    }

    @Override
    public final String getActionName() {
        return "APIAutoTestMultiCurlAction";
    }
}
