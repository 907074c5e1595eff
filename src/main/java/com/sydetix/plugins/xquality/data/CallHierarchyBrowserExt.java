/*
 * Extends the IDE call hierarchy browser in three ways. It adds a print action to the toolbar that
 * opens PrettyFormatDialog for this browser. It builds caller trees with
 * CallerMethodsTreeStructureExt and also accepts fields and classes as roots. It can render the
 * tree already built as indented text. createHierarchyTreeStructure records the last structure it
 * built in a field that getPrettyFormat reads, so the text can only be produced after a tree has
 * been created.
 */
package com.sydetix.plugins.xquality.data;

import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.ide.hierarchy.HierarchyTreeStructure;
import com.intellij.ide.hierarchy.call.CallHierarchyBrowser;
import com.intellij.ide.hierarchy.call.CallHierarchyNodeDescriptor;
import com.intellij.ide.hierarchy.call.CalleeMethodsTreeStructure;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.IconLoader;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiMethod;
import com.sydetix.plugins.xquality.code.ActionUtils;
import com.sydetix.plugins.xquality.ui2.PrettyFormatDialog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CallHierarchyBrowserExt extends CallHierarchyBrowser {
    /**
     * Assigned on every call to createHierarchyTreeStructure; it is null before the first call,
     * and it is null again whenever the type name matches neither caller nor callee.
     */
    protected HierarchyTreeStructure hierarchyTreeStructure;

    static class PrintCallHierarchyAction extends AnAction implements DumbAware{
        private final CallHierarchyBrowserExt callHierarchyBrowserExt;

        public PrintCallHierarchyAction(CallHierarchyBrowserExt callHierarchyBrowserExt) {
            // The action keeps a reference to the browser so the dialog can read the current tree
            // through it.
            super("打印","将结果输出日志", IconLoader.getIcon("/icons/printer.svg", CallHierarchyBrowserExt.class));
            this.callHierarchyBrowserExt = callHierarchyBrowserExt;
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            new PrettyFormatDialog(ActionUtils.getProject(e), callHierarchyBrowserExt).showAndGet();
        }
    }


    public CallHierarchyBrowserExt(@NotNull Project project, @NotNull PsiMember method) {
        super(project, method);
    }

    @Override
    protected void appendActions(@NotNull DefaultActionGroup actionGroup, @Nullable String adHocSourceContentType) {
        // The print action is added before the inherited actions, so it appears first in the
        // group.
        actionGroup.add(new PrintCallHierarchyAction(this));
        super.appendActions(actionGroup, adHocSourceContentType);
    }

    public String getPrettyFormat() {
        StringBuilder builder = new StringBuilder();
        // Rendering starts at the root descriptor with depth 0.
        getPrettyFormat(hierarchyTreeStructure.getBaseDescriptor(),0,builder);
        return builder.toString();
    }




    /**
     * Appends the node's own text, then puts each cached child on a new line with a tab for every
     * level below the first, followed by "|__ ", and recurses into the child. For example, the
     * root's children are at depth 1 and get no tab, and their children are at depth 2 and get one
     * tab.
     */
    public void getPrettyFormat(HierarchyNodeDescriptor baseDescriptor, int deepLevel, StringBuilder builder) {

        if (!(baseDescriptor instanceof CallHierarchyNodeDescriptor) ) {
            return ;
        }
        CallHierarchyNodeDescriptor callHierarchyNodeDescriptor = (CallHierarchyNodeDescriptor) baseDescriptor;

        //打印当前节点
        builder.append(callHierarchyNodeDescriptor.toString());

        //获取当前节点的子节点
        Object[] cachedChildren = callHierarchyNodeDescriptor.getCachedChildren();
        // A descriptor without cached children ends its branch, so the text covers only levels
        // whose children have already been built.
        if (cachedChildren == null) {
            return ;
        }

        deepLevel++;

        //打印子节点
        for (Object child : cachedChildren) {

            builder.append("\n");
            // repeat needs a non-negative count; deepLevel has already been incremented, so it is
            // at least 1 here.
            builder.append("\t".repeat(deepLevel - 1));
            builder.append("|__ ");

            //如果是目标节点的话，深度遍历
            if (child instanceof CallHierarchyNodeDescriptor) {
                getPrettyFormat((CallHierarchyNodeDescriptor) child, deepLevel, builder);
            }
        }
    }

    @Override
    protected HierarchyTreeStructure createHierarchyTreeStructure(@NotNull String typeName, @NotNull PsiElement psiElement) {
        HierarchyTreeStructure methodTree = null;
        // The caller view uses the custom structure and the callee view uses the platform
        // structure; any other type name returns and stores null.
        if (getCallerType().equals(typeName)) {
            methodTree =  new CallerMethodsTreeStructureExt(myProject, (PsiMember)psiElement, getCurrentScopeType());
        }
        else if (getCalleeType().equals(typeName)) {
            methodTree =  new CalleeMethodsTreeStructure(myProject, (PsiMember)psiElement, getCurrentScopeType());
        }
        hierarchyTreeStructure = methodTree;
        return methodTree;
    }

    @Override
    protected boolean isApplicableElement(@NotNull PsiElement element) {
        // Fields and classes are accepted alongside methods, which matches the field and class
        // branches of CallerMethodsTreeStructureExt.
        return element instanceof PsiMethod
                || element instanceof PsiField
                || element instanceof PsiClass;
    }
}
