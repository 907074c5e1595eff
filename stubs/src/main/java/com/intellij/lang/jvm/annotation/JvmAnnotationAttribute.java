package com.intellij.lang.jvm.annotation;

/**
 * Stand-in for the IntelliJ IDE's JvmAnnotationAttribute (kotlin-compiler's jar lacks it): one
 * name = value pair of an annotation.
 */
public interface JvmAnnotationAttribute {
    String getAttributeName();

    JvmAnnotationAttributeValue getAttributeValue();
}
