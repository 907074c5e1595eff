/*
 * Editor action that builds an AI prompt asking for endpoint documentation of the method at the
 * caret. It starts DocsGenerateTask, which streams the answer into a new output panel.
 * actionPerformed stores the method in a field that the task's constructor copies at once, and the
 * task later calls buildDocsPrompt under a read lock. Because the action is DumbAware, it is
 * offered while indexes are being built.
 */
package com.sydetix.plugins.xquality.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import com.sydetix.plugins.xquality.code.ActionUtils;
import com.sydetix.plugins.xquality.code.CodeTextUtils;
import com.sydetix.plugins.xquality.code.PsiUtils;
import com.sydetix.plugins.xquality.log.NotificationLogger;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 生成该接口的接口文档
 *
 */
public class DocsGenerateAction extends BaseAction implements DumbAware {

    private static NotificationLogger log = new NotificationLogger(DocsGenerateAction.class);

    /**
     * Set in actionPerformed and taken by the DocsGenerateTask made right after it.
     */
    PsiMethod targetMethod;

    @Override
    public void actionPerformed(@NotNull AnActionEvent e){
        final Application application = ApplicationManager.getApplication();
        final Project project = ActionUtils.getProject(e);
        PsiElement targetElement = PsiUtils.getTargetElementAtCaret(e);
        // Nothing happens unless the element at the caret is a PsiMethod.
        if (targetElement == null) {
            return;
        }
        if (!(targetElement instanceof PsiMethod)) {
            return;
        }
        targetMethod = (PsiMethod) targetElement;
        // The same project is passed both as the task's project and as the project used for
        // lookups and the output window.
        ProgressManager.getInstance().run(new DocsGenerateTask(this, project, "XP Dev Assistant generating docs...", application, project));
    }


    /**
     * The prompt runs in this order: a request line with the method name, then the known facts
     * (url, HTTP method and owning module, each only when present), then fixed formatting rules
     * ending in a table header, then a code block. For example, uri /orders with GET and no module
     * gives url and method lines and no service line. It reads PSI, so callers hold a read lock,
     * as DocsGenerateTask does.
     */
    final String buildDocsPrompt(PsiMethod targetMethod, com.intellij.openapi.module.Module module, String uri) {
        StringBuilder prompt = new StringBuilder("生成API " + targetMethod.getName() + " 的接口文档\n");
        String httpMethod = PsiUtils.getHttpMethodOf(targetMethod);
        prompt.append("已知,");
        if (StringUtils.isNotEmpty(uri)) {
            prompt.append("url: ").append(uri).append("\n");
        }
        if (StringUtils.isNotEmpty(httpMethod)) {
            prompt.append("method: ").append(httpMethod).append("\n");
        }
        if(module != null){
            prompt.append("所属服务是: ").append(module.getName()).append("\n");
        }
        prompt.append("要求：\n" +
                "1. 回答使用中文, 回答的内容里标题行设置为3级标题, 其他行都不用设置为标题行\n" +
                "2. 生成接口的标题行\n" +
                "3. 生成接口的基本信息\n" +
                "4. 生成接口的入参和出参\n\n" +
                "标题行, 格式为:\n" +
                "接口:{描述}:{URI}\n\n" +
                "接口的基本信息, 格式为:\n" +
                "所属服务:\n" +
                "请求方法:\n\n" +
                "接口入参和出参, 格式要求为:\n" +
                "1. 返回时每个对象都返回对应的`字段定义`\n" +
                "2. `字段定义`里面保留字段的描述，字段类型使用java的类型\n" +
                "3. `字段定义`格式需要表格对齐的，用tab分隔\n" +
                "4. `字段定义`如下：\n" +
                "| 字段名 | 类型 | 必填 | 描述 |\n");
        List<String> classSource = CodeTextUtils.collectReferencedClassSources(targetMethod);
        // The method's own source is always sent; referenced class sources, when found, follow it
        // in the same code block.
        prompt.append("```code\n").append(targetMethod.getText()).append("\n");
        if (CollectionUtils.isNotEmpty(classSource)) {
            for (String source : classSource) {
                prompt.append(source).append("\n");
            }
        }
        prompt.append("```\n");
        return prompt.toString();
    }

}
