/*
 * Builds a curl command for a PSI method against the currently selected environment and copies
 * generated text to the system clipboard. buildPrompt checks the selected environment state, then
 * resolves the method's module inside a read action. It turns the module name into a gateway host
 * and hands the URL, the environment headers and the prompt text to the curl generator in "one"
 * mode. handleResult takes a result string, strips a surrounding code fence, normalizes line
 * separators and places it on the clipboard, showing a success or failure notice.
 */
package com.sydetix.plugins.xquality.actions;

import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiMethod;
import com.sydetix.plugins.xquality.code.CurlUtils;
import com.sydetix.plugins.xquality.code.PsiUtils;
import com.sydetix.plugins.xquality.data.CurlEntity;
import com.sydetix.plugins.xquality.data.EnvState;
import com.sydetix.plugins.xquality.log.NotificationLogger;
import com.sydetix.plugins.xquality.settings.XAPIConfig;

import java.awt.datatransfer.StringSelection;

import org.apache.commons.lang3.StringUtils;

public class CurlCopyAction extends AbstractApiTestAction {
    private static final NotificationLogger LOG = new NotificationLogger(CurlCopyAction.class);

    public CurlCopyAction() {
        super(false);
    }


    @Override
    public final String getActionId() {
        return "005";
    }

    @Override
    public final String buildPrompt(StringBuilder prompt, Project project, PsiMethod method) {
        XAPIConfig xapiConfig = XAPIConfig.getInstance();
        EnvState selectedEnvState = xapiConfig.getSelectedEnvState();
        // When needAddModuleName rejects the selected environment, the user is asked to pick one
        // first and an empty string is returned, so no curl is generated.
        if (!xapiConfig.needAddModuleName(selectedEnvState)) {
            LOG.showInfo("请先选择logan环境");
            return "";
        }
        CurlEntity curlEntity = new CurlEntity();
        String gatewayHost;
        // Finding the module reads PSI, so it runs under ReadAction.compute. A null module is only
        // logged, not shown, and also yields an empty string.
        Module module = ReadAction.compute(() -> PsiUtils.getModuleOf(project, method));
        if (null != module) {
            gatewayHost = CurlUtils.toGatewayUrl(module.getName());
        } else {
            LOG.info("module is null");
            return "";
        }
        // The scheme is fixed to http. The host comes from the code-package CurlUtils, while the
        // headers and generation use the services-package CurlUtils, a different class with the
        // same simple name.
        curlEntity.setUrl("http://" + gatewayHost);
        curlEntity.setHeaders(
                com.sydetix.plugins.xquality.services.CurlUtils.toHeaderMap(selectedEnvState.getHeader()));

        return com.sydetix.plugins.xquality.services.CurlUtils.generateCurlByMode(method,
                prompt.toString(), "one", curlEntity);
    }

    @Override
    public final void handleResult(String result, Project project, PsiMethod method) {
        // A null or empty result stops here with a failure notice, leaving the clipboard
        // untouched.
        if (StringUtils.isEmpty(result)) {
            LOG.showInfo("复制失败");
            return;
        }
        // The fence is stripped before line separators are converted to \n, so the pasted command
        // has uniform line endings.
        result = StringUtil.convertLineSeparators(CurlUtils.stripCodeFence(result));
        CopyPasteManager.getInstance().setContents(new StringSelection(result));
        LOG.showInfo("复制成功");
    }
}
