package com.intellij.lang.jvm.annotation;

/**
 * Stand-in for the IntelliJ IDE's JvmAnnotationConstantValue, replacing kotlin-compiler's shrunk
 * copy with the getConstantValue its PsiAnnotationConstantValue implements.
 */
public interface JvmAnnotationConstantValue extends JvmAnnotationAttributeValue {
    Object getConstantValue();
}
