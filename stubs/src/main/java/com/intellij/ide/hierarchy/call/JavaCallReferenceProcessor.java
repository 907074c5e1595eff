package com.intellij.ide.hierarchy.call;

import com.intellij.core.CoreApplicationEnvironment;
import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.psi.PsiAnonymousClass;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiNewExpression;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiSuperExpression;
import com.intellij.psi.PsiType;
import com.intellij.psi.util.PsiUtil;
import com.intellij.psi.util.TypeConversionUtil;

import java.util.Map;

/**
 * Stand-in for the IntelliJ IDE's JavaCallReferenceProcessor: adds a found Java call to the caller
 * nodes, one node per calling member counting its calls. Skips super-calls from within the class's own
 * overriders and calls on a receiver type that has its own sibling implementation of the method.
 */
public final class JavaCallReferenceProcessor implements CallReferenceProcessor {
    /** Registers the extension point with this processor in the running application, once. */
    static synchronized void register() {
        // The IDE declares this extension point and processor in its plugin descriptor. Here both
        // are added at run time, when call data is first made.
        Application application = ApplicationManager.getApplication();
        if (!application.getExtensionArea().hasExtensionPoint(EP_NAME)) {
            CoreApplicationEnvironment.registerApplicationExtensionPoint(EP_NAME, CallReferenceProcessor.class);
            application.getExtensionArea().getExtensionPoint(EP_NAME).registerExtension(new JavaCallReferenceProcessor(), application);
        }
    }

    @Override
    public boolean process(PsiReference reference, JavaCallHierarchyData data) {
        PsiClass originalClass = data.getOriginalClass();
        PsiMethod methodToFind = data.getMethodToFind();
        if (reference instanceof PsiReferenceExpression) {
            PsiExpression qualifier = ((PsiReferenceExpression) reference).getQualifierExpression();
            if (qualifier instanceof PsiSuperExpression) {
                // super.m() inside an overrider of m is no call of the hierarchy's method
                PsiClass superClass = PsiUtil.resolveClassInType(qualifier.getType());
                if (superClass == null || originalClass.isInheritor(superClass, true)) {
                    return true;
                }
            }
            if (qualifier != null && !methodToFind.hasModifierProperty(PsiModifier.STATIC)) {
                PsiType qualifierType = qualifier.getType();
                if (qualifierType instanceof PsiClassType && !TypeConversionUtil.isAssignable(qualifierType, data.getOriginalType())
                        && methodToFind != data.getMethod()) {
                    PsiClass receiverClass = ((PsiClassType) qualifierType).resolve();
                    PsiMethod callee = receiverClass == null ? null : receiverClass.findMethodBySignature(methodToFind, true);
                    if (callee != null && !data.getMethodsToFind().contains(callee)) {
                        return true;
                    }
                }
            }
        } else {
            PsiElement parent = reference.getElement().getParent();
            // Any reference whose parent is a new-expression or anonymous class is kept here. The
            // IDE keeps it only when it is that expression's class reference or that class's base
            // class reference.
            if (!(parent instanceof PsiNewExpression || parent instanceof PsiAnonymousClass)) {
                return true;
            }
        }
        PsiElement element = reference.getElement();
        PsiMember key = CallHierarchyNodeDescriptor.getEnclosingElement(element);
        Map<PsiMember, NodeDescriptor> map = data.getResultMap();
        synchronized (map) {
            CallHierarchyNodeDescriptor node = (CallHierarchyNodeDescriptor) map.get(key);
            if (node == null) {
                node = new CallHierarchyNodeDescriptor(data.getProject(), (CallHierarchyNodeDescriptor) data.getNodeDescriptor(), element, false, true);
                map.put(key, node);
            } else if (!node.hasReference(reference)) {
                node.incrementUsageCount();
            }
            node.addReference(reference);
        }
        return true;
    }
}
