package com.intellij.psi.search.searches;

import com.intellij.psi.PsiAnonymousClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiNewExpression;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.Query;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the IntelliJ IDE's MethodReferencesSearch: the calls and references of a method,
 * including those made through a method it overrides (a call of the super method may reach it) and,
 * for a constructor, the new-expressions; without a strict signature search the overloads of the
 * same name count too. Walks the project's Java files and resolves with the PSI.
 */
public final class MethodReferencesSearch {
    private MethodReferencesSearch() {
    }

    public static Query<PsiReference> search(PsiMethod method) {
        return search(method, GlobalSearchScope.allScope(method.getProject()), true);
    }

    public static Query<PsiReference> search(PsiMethod method, SearchScope scope, boolean strictSignatureSearch) {
        Set<PsiMethod> targets = new HashSet<>();
        targets.add(method);
        if (!strictSignatureSearch && method.getContainingClass() != null) {
            Collections.addAll(targets, method.getContainingClass().findMethodsByName(method.getName(), false));
        }
        if (!method.isConstructor() && !method.hasModifierProperty(PsiModifier.STATIC)) {
            Deque<PsiMethod> queue = new ArrayDeque<>(targets);
            while (!queue.isEmpty()) {
                for (PsiMethod superMethod : queue.poll().findSuperMethods()) {
                    if (targets.add(superMethod)) {
                        queue.add(superMethod);
                    }
                }
            }
        }
        Set<String> names = method.isConstructor() ? Set.of(method.getName(), "super", "this") : Set.of(method.getName());
        return ReferencesSearch.find(method, scope, names, reference -> {
            PsiElement parent = reference.getElement().getParent();
            if (parent instanceof PsiAnonymousClass anonymous && anonymous.getBaseClassReference() == reference) {
                parent = anonymous.getParent();
            }
            PsiElement resolved = parent instanceof PsiNewExpression newExpression && newExpression.getClassOrAnonymousClassReference() == reference
                    ? newExpression.resolveConstructor()
                    : reference.resolve();
            return resolved instanceof PsiMethod && targets.contains(resolved);
        });
    }
}
