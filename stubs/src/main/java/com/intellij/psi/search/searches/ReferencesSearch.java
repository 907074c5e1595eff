package com.intellij.psi.search.searches;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.javadoc.PsiDocMethodOrFieldRef;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.PsiSearchScopeUtil;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.CollectionQuery;
import com.intellij.util.Query;
import standin.ProjectJavaFiles;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Stand-in for the IntelliJ IDE's ReferencesSearch: the references to an element. Instead of an index
 * it walks the Java code references (and Javadoc's method and field references) of the project's files
 * and keeps those that resolve to the element.
 */
public final class ReferencesSearch {
    private ReferencesSearch() {
    }

    public static Query<PsiReference> search(PsiElement element) {
        return search(element, GlobalSearchScope.allScope(element.getProject()));
    }

    public static Query<PsiReference> search(PsiElement element, SearchScope scope) {
        return find(element, scope, Set.of(((PsiNamedElement) element).getName()),
                reference -> element.getManager().areElementsEquivalent(reference.resolve(), element));
    }

    /** The references in scope named one of the names that the filter accepts. */
    static Query<PsiReference> find(PsiElement target, SearchScope scope, Set<String> names, Predicate<PsiReference> filter) {
        List<PsiReference> found = new ArrayList<>();
        for (PsiJavaFile file : ProjectJavaFiles.of(target.getProject())) {
            if (names.stream().anyMatch(file.getText()::contains)) {
                file.accept(new PsiRecursiveElementWalkingVisitor() {
                    @Override
                    public void visitElement(PsiElement element) {
                        PsiReference reference = element instanceof PsiJavaCodeReferenceElement code && names.contains(code.getReferenceName()) ? code
                                : element instanceof PsiDocMethodOrFieldRef doc && doc.getNameElement() != null
                                && names.contains(doc.getNameElement().getText()) ? doc.getReference() : null;
                        if (reference != null && PsiSearchScopeUtil.isInScope(scope, element) && filter.test(reference)) {
                            found.add(reference);
                        }
                        super.visitElement(element);
                    }
                });
            }
        }
        return new CollectionQuery<>(found);
    }
}
