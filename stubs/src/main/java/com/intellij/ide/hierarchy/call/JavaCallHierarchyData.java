package com.intellij.ide.hierarchy.call;

import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiMethod;

import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the IntelliJ IDE's JavaCallHierarchyData: what a CallReferenceProcessor needs to turn
 * a found call into a child node: the searched methods, the node being expanded and the map of child
 * nodes by calling member. Making one also makes sure the IDE's Java processor is registered.
 */
public final class JavaCallHierarchyData {
    private final PsiClass originalClass;
    private final PsiMethod methodToFind;
    private final PsiClassType originalType;
    private final PsiMethod method;
    private final Set<PsiMethod> methodsToFind;
    private final NodeDescriptor<?> nodeDescriptor;
    private final Map<PsiMember, NodeDescriptor> resultMap;
    private final Project project;

    public JavaCallHierarchyData(PsiClass originalClass, PsiMethod methodToFind, PsiClassType originalType, PsiMethod method,
                                 Set<PsiMethod> methodsToFind, NodeDescriptor<?> nodeDescriptor,
                                 Map<PsiMember, NodeDescriptor> resultMap, Project project) {
        this.originalClass = originalClass;
        this.methodToFind = methodToFind;
        this.originalType = originalType;
        this.method = method;
        this.methodsToFind = methodsToFind;
        this.nodeDescriptor = nodeDescriptor;
        this.resultMap = resultMap;
        this.project = project;
        JavaCallReferenceProcessor.register();
    }

    public PsiClass getOriginalClass() {
        return originalClass;
    }

    public PsiMethod getMethodToFind() {
        return methodToFind;
    }

    public PsiClassType getOriginalType() {
        return originalType;
    }

    public PsiMethod getMethod() {
        return method;
    }

    public Set<PsiMethod> getMethodsToFind() {
        return methodsToFind;
    }

    public NodeDescriptor<?> getNodeDescriptor() {
        return nodeDescriptor;
    }

    public Map<PsiMember, NodeDescriptor> getResultMap() {
        return resultMap;
    }

    public Project getProject() {
        return project;
    }
}
