/*
 * Declares the annotation members; the default methods derive the annotation type, the attributes
 * and the name test from the reference and the parameter list.
 */
package com.intellij.psi;

import com.intellij.lang.jvm.JvmAnnotation;
import com.intellij.lang.jvm.annotation.JvmAnnotationAttribute;
import com.intellij.util.ArrayFactory;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the IntelliJ IDE's PsiAnnotation, replacing kotlin-compiler's shrunk copy: the same
 * members, with getAttributes typed as the IDE's JvmAnnotationAttribute list again.
 */
public interface PsiAnnotation extends JvmAnnotation, PsiAnnotationMemberValue {
    PsiAnnotation[] EMPTY_ARRAY = new PsiAnnotation[0];
    ArrayFactory<PsiAnnotation> ARRAY_FACTORY = count -> count == 0 ? EMPTY_ARRAY : new PsiAnnotation[count];
    String DEFAULT_REFERENCED_METHOD_NAME = "value";

    PsiAnnotationParameterList getParameterList();

    String getQualifiedName();

    PsiJavaCodeReferenceElement getNameReferenceElement();

    PsiAnnotationMemberValue findAttributeValue(String attributeName);

    PsiAnnotationMemberValue findDeclaredAttributeValue(String attributeName);

    <T extends PsiAnnotationMemberValue> T setDeclaredAttributeValue(String attributeName, T value);

    PsiAnnotationOwner getOwner();

    default PsiClass resolveAnnotationType() {
        PsiJavaCodeReferenceElement reference = getNameReferenceElement();
        PsiElement resolved = reference == null ? null : reference.resolve();
        return resolved instanceof PsiClass && ((PsiClass) resolved).isAnnotationType() ? (PsiClass) resolved : null;
    }

    default List<JvmAnnotationAttribute> getAttributes() {
        return Arrays.asList(getParameterList().getAttributes());
    }

    default boolean hasQualifiedName(String qualifiedName) {
        return qualifiedName.equals(getQualifiedName());
    }
}
