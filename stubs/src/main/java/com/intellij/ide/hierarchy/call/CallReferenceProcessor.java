package com.intellij.ide.hierarchy.call;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiReference;

/**
 * Stand-in for the IntelliJ IDE's CallReferenceProcessor: turns a found call of a method into a
 * caller node; false stops the later processors for that call.
 */
public interface CallReferenceProcessor {
    ExtensionPointName<CallReferenceProcessor> EP_NAME = ExtensionPointName.create("com.intellij.java.callHierarchyReferenceProcessor");

    boolean process(PsiReference reference, JavaCallHierarchyData data);
}
