package com.intellij.ide.hierarchy.call;

import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.ide.hierarchy.HierarchyTreeStructure;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaRecursiveElementWalkingVisitor;
import com.intellij.psi.PsiCallExpression;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.search.PsiSearchScopeUtil;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.ArrayUtilRt;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the IntelliJ IDE's CalleeMethodsTreeStructure: a node's children are the methods and
 * constructors its body (or a field's initializer) calls, in scope, one node per callee counting the calls.
 */
public final class CalleeMethodsTreeStructure extends HierarchyTreeStructure {
    private final String myScopeType;

    public CalleeMethodsTreeStructure(Project project, PsiMember member, String scopeType) {
        super(project, new CallHierarchyNodeDescriptor(project, null, member, true, false));
        myScopeType = scopeType;
    }

    @Override
    protected Object[] buildChildren(HierarchyNodeDescriptor descriptor) {
        // The IDE's structure gives children only for methods and also lists the method's
        // overriders as callees. This one also walks a field's initializer and lists only the
        // calls it finds.
        PsiMember member = ((CallHierarchyNodeDescriptor) descriptor).getEnclosingElement();
        PsiElement body = member instanceof PsiMethod ? ((PsiMethod) member).getBody()
                : member instanceof PsiField ? ((PsiField) member).getInitializer() : null;
        if (body == null) {
            return ArrayUtilRt.EMPTY_OBJECT_ARRAY;
        }
        PsiMember base = (PsiMember) ((CallHierarchyNodeDescriptor) getBaseDescriptor()).getTargetElement();
        SearchScope scope = getSearchScope(myScopeType, base.getContainingClass());
        Map<PsiMethod, CallHierarchyNodeDescriptor> callees = new LinkedHashMap<>();
        body.accept(new JavaRecursiveElementWalkingVisitor() {
            @Override
            public void visitCallExpression(PsiCallExpression call) {
                super.visitCallExpression(call);
                PsiMethod callee = call.resolveMethod();
                if (callee != null && PsiSearchScopeUtil.isInScope(scope, callee)) {
                    CallHierarchyNodeDescriptor node = callees.get(callee);
                    if (node == null) {
                        callees.put(callee, new CallHierarchyNodeDescriptor(myProject, descriptor, callee, false, false));
                    } else {
                        node.incrementUsageCount();
                    }
                }
            }
        });
        return callees.values().toArray();
    }
}
