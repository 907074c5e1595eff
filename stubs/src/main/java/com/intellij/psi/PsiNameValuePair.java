package com.intellij.psi;

import com.intellij.lang.jvm.annotation.JvmAnnotationAttribute;
import com.intellij.lang.jvm.annotation.JvmAnnotationAttributeValue;
import com.intellij.util.ArrayFactory;

/**
 * Stand-in for the IntelliJ IDE's PsiNameValuePair, replacing kotlin-compiler's shrunk copy: the
 * same members, and it is a JvmAnnotationAttribute again.
 */
public interface PsiNameValuePair extends PsiElement, JvmAnnotationAttribute {
    PsiNameValuePair[] EMPTY_ARRAY = new PsiNameValuePair[0];
    ArrayFactory<PsiNameValuePair> ARRAY_FACTORY = count -> count == 0 ? EMPTY_ARRAY : new PsiNameValuePair[count];

    PsiIdentifier getNameIdentifier();

    String getName();

    String getLiteralValue();

    PsiAnnotationMemberValue getValue();

    default PsiAnnotationMemberValue getDetachedValue() {
        return getValue();
    }

    PsiAnnotationMemberValue setValue(PsiAnnotationMemberValue newValue);

    @Override
    default String getAttributeName() {
        return PsiJvmConversionHelper.getAnnotationAttributeName(this);
    }

    @Override
    default JvmAnnotationAttributeValue getAttributeValue() {
        return PsiJvmConversionHelper.getAnnotationAttributeValue(this);
    }
}
