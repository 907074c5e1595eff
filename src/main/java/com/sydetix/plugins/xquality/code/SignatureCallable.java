/*
 * Builds a method's signature text, such as "find(int, java.lang.String): java.lang.String", on
 * whichever thread runs call, taking its own read access so a pooled thread can read the PSI.
 */
package com.sydetix.plugins.xquality.code;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiType;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Callable whose call returns the method's signature; callers read it through a Future<String>.
 * Builds the same text as PsiUtils.methodSignature, so keep both in step.
 */
final class SignatureCallable implements Callable<String> {
    private PsiMethod method;

    SignatureCallable(PsiMethod method) {
        this.method = method;
    }

    private String computeSignature() throws Exception {
        // The AtomicReference carries the text out of the lambda; its "" start value is returned
        // only if the lambda never sets it.
        AtomicReference<String> stringAtomicReference = new AtomicReference<>("");
        // executeOnPooledThread runs call without read access, so every PSI read, unlike in
        // PsiUtils.methodSignature, stays inside this action.
        ApplicationManager.getApplication().runReadAction(() -> {
            String methodName = method.getName();
            PsiParameter[] parameters = method.getParameterList().getParameters();
            PsiType psiType = method.getReturnType();
            StringBuilder stringBuilder = new StringBuilder(methodName + "(");
            for (var parameter : parameters) {
                stringBuilder.append(parameter.getType().getCanonicalText()).append(", ");
            }
            // Removes the last ", " so "Foo(int, " becomes "Foo(int"; a method without parameters
            // keeps "Foo(" and gets ")" next.
            if (parameters.length > 0) stringBuilder.setLength(stringBuilder.length() - 2);
            stringBuilder.append(")");
            if (psiType != null) {
                stringBuilder.append(": ").append(psiType.getCanonicalText());
            }
            stringAtomicReference.set(stringBuilder.toString());
        });

        return stringAtomicReference.get();

    }

    @Override
    public String call() throws Exception {
        return computeSignature();
    }
}
