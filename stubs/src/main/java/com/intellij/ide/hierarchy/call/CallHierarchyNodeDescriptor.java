package com.intellij.ide.hierarchy.call;

import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiSubstitutor;
import com.intellij.psi.presentation.java.ClassPresentationUtil;
import com.intellij.psi.util.PsiFormatUtil;
import com.intellij.psi.util.PsiFormatUtilBase;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Stand-in for the IntelliJ IDE's CallHierarchyNodeDescriptor: a node of a call hierarchy, the member
 * (method, field or class) holding a call, with the references it makes and how many. Its text is
 * e.g. "Service.save(String)  (2 usages)  (com.example)". Two nodes of the same member are equal.
 */
public final class CallHierarchyNodeDescriptor extends HierarchyNodeDescriptor implements Navigatable {
    private final boolean myNavigateToReference;
    private final List<PsiReference> myReferences = new ArrayList<>();
    private int myUsageCount = 1;

    public CallHierarchyNodeDescriptor(Project project, HierarchyNodeDescriptor parentDescriptor, PsiElement element,
                                       boolean isBase, boolean navigateToReference) {
        super(project, parentDescriptor, element, isBase);
        myNavigateToReference = navigateToReference;
    }

    /** The method, field or class the element lies in (or is). */
    public static PsiMember getEnclosingElement(PsiElement element) {
        return PsiTreeUtil.getNonStrictParentOfType(element, PsiField.class, PsiMethod.class, PsiClass.class);
    }

    public PsiMember getEnclosingElement() {
        return getEnclosingElement(getPsiElement());
    }

    public PsiElement getTargetElement() {
        return getPsiElement();
    }

    public void incrementUsageCount() {
        myUsageCount++;
    }

    public void addReference(PsiReference reference) {
        myReferences.add(reference);
    }

    public boolean hasReference(PsiReference reference) {
        return myReferences.contains(reference);
    }

    /** Opens the first call this node stands for, or else the member. */
    @Override
    public void navigate(boolean requestFocus) {
        PsiReference reference = myNavigateToReference && !myReferences.isEmpty() ? myReferences.get(0) : null;
        PsiElement place = reference != null ? reference.getElement() : getEnclosingElement();
        new OpenFileDescriptor(myProject, place.getContainingFile().getVirtualFile(), place.getTextOffset()).navigate(requestFocus);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CallHierarchyNodeDescriptor && Objects.equals(getEnclosingElement(), ((CallHierarchyNodeDescriptor) o).getEnclosingElement());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getEnclosingElement());
    }

    @Override
    public String toString() {
        // The IDE's descriptor builds its label in update() as highlighted parts with an icon.
        // Here it is plain text, computed again on each call.
        PsiMember member = getEnclosingElement();
        if (member == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        PsiClass owner = member instanceof PsiClass ? null : member.getContainingClass();
        if (owner != null) {
            text.append(ClassPresentationUtil.getNameForClass(owner, false)).append('.');
        }
        text.append(member instanceof PsiMethod
                ? PsiFormatUtil.formatMethod((PsiMethod) member, PsiSubstitutor.EMPTY,
                        PsiFormatUtilBase.SHOW_NAME | PsiFormatUtilBase.SHOW_PARAMETERS, PsiFormatUtilBase.SHOW_TYPE)
                : member.getName());
        if (myUsageCount > 1) {
            text.append("  (").append(myUsageCount).append(" usages)");
        }
        if (member.getContainingFile() instanceof PsiJavaFile file && !file.getPackageName().isEmpty()) {
            text.append("  (").append(file.getPackageName()).append(')');
        }
        return text.toString();
    }
}
