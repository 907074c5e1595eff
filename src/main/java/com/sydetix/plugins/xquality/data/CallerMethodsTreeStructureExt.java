/*
 * Builds the caller tree for a method, class or field root. Each expanded node first resolves its
 * enclosing member and owning class, then branches on the kind of member. A method's children come
 * from reference searches for the method and its deepest user-code super methods. Each search runs
 * under a progress window, and CallReferenceProcessor extensions turn the references into
 * descriptors in a shared map. A class gets one child per non-constructor method. A field gets one
 * child per distinct element that references it.
 */
package com.sydetix.plugins.xquality.data;

import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.ide.hierarchy.HierarchyTreeStructure;
import com.intellij.ide.hierarchy.call.CallHierarchyNodeDescriptor;
import com.intellij.ide.hierarchy.call.CallReferenceProcessor;
import com.intellij.ide.hierarchy.call.JavaCallHierarchyData;
import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.util.ProgressWindow;
import com.intellij.openapi.progress.util.SmoothProgressAdapter;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiAnonymousClass;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiExpressionList;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiNewExpression;
import com.intellij.psi.PsiQualifiedReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.MethodReferencesSearch;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.InheritanceUtil;
import com.intellij.psi.util.PsiUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.containers.ContainerUtil;
import com.sydetix.plugins.xquality.code.PsiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CallerMethodsTreeStructureExt extends HierarchyTreeStructure {
    /**
     * Scope type name that getSearchScope combines with the root target's class.
     */
    private final String myScopeType;

    public CallerMethodsTreeStructureExt(@NotNull Project project, @NotNull PsiMember member, String scopeType) {
        // The root descriptor has no parent and wraps the member the hierarchy was opened for.
        super(project, new CallHierarchyNodeDescriptor(project, null, member, true, false));
        myScopeType = scopeType;
    }

    @Override
    protected Object @NotNull [] buildChildren(@NotNull final HierarchyNodeDescriptor descriptor) {
        // The cast assumes every descriptor in this tree is a CallHierarchyNodeDescriptor, which
        // holds for all descriptors created in this file.
        final PsiMember enclosingElement = ((CallHierarchyNodeDescriptor)descriptor).getEnclosingElement();
        if (enclosingElement == null) {
            return ArrayUtilRt.EMPTY_OBJECT_ARRAY;
        }

        final HierarchyNodeDescriptor baseDescriptor = getBaseDescriptor();
        if (baseDescriptor == null) {
            return ArrayUtilRt.EMPTY_OBJECT_ARRAY;
        }

        // A class is its own owner; any other member uses its containing class and gets no
        // children when it has none.
        PsiClass ownerClass = enclosingElement.getContainingClass();
        if (!(enclosingElement instanceof PsiClass)) {
            if (ownerClass == null) return ArrayUtilRt.EMPTY_OBJECT_ARRAY;
        }
        else {
            ownerClass = (PsiClass)enclosingElement;
        }

        return buildChildren(descriptor, enclosingElement, baseDescriptor, ownerClass);
    }

    @NotNull
    protected Object[] buildChildren(@NotNull final HierarchyNodeDescriptor descriptor,
                                     PsiMember memberElement,
                                     HierarchyNodeDescriptor baseDescriptor, PsiClass ownerClass) {

        if (memberElement instanceof PsiMethod) {
            // replace with super class to find calls inside anonymous class properly
            if (isLocalOrAnonymousClass(ownerClass)) {
                PsiElement parent = ownerClass.getParent();
                if (parent instanceof PsiNewExpression) {
                    parent = parent.getParent(); // skip NewExpression
                } else {
                    // A local class, or an anonymous class created outside a new expression, keeps
                    // its member; only the superclass step below may still apply.
                    parent = null;
                }
                if (parent instanceof PsiExpressionList) {
                    memberElement = CallHierarchyNodeDescriptor.getEnclosingElement(parent);
                    ownerClass = memberElement == null ? null : memberElement.getContainingClass();
                }
                // An anonymous owner that remains, for example from Runnable r = new
                // Runnable(){...}, is replaced by its superclass so the inheritance filter
                // compares against a named class.
                if (ownerClass instanceof PsiAnonymousClass) {
                    ownerClass = ownerClass.getSuperClass();
                }
            }
		}

        final PsiMember baseElement = (PsiMember)((CallHierarchyNodeDescriptor)baseDescriptor).getTargetElement();
        if (baseElement == null) return ArrayUtilRt.EMPTY_OBJECT_ARRAY;

        // The scope comes from the root target's class and not from the current node, so every
        // level of the tree searches the same scope.
        final SearchScope searchScope = getSearchScope(myScopeType, baseElement.getContainingClass());

        PsiClass originalClass = memberElement instanceof PsiClass ? (PsiClass)memberElement : memberElement.getContainingClass();
        if(originalClass == null) return ArrayUtilRt.EMPTY_OBJECT_ARRAY;

        // The class type is passed to JavaCallHierarchyData along with the class.
        final PsiClassType originalType = JavaPsiFacade.getElementFactory(myProject).createType(originalClass);
        if (memberElement instanceof PsiMethod) {
            Collection<?> children = buildMethodChildren(descriptor, (PsiMethod)memberElement, ownerClass, searchScope, originalClass, originalType);
			return ArrayUtil.toObjectArray(children);
		} else if (memberElement instanceof PsiClass) {
            PsiClass psiClass = (PsiClass)memberElement;
            Collection<NodeDescriptor> ret = new ArrayList<>();
			// In the class branch no reference search runs, so the children are the class's own
			// non-constructor methods rather than their callers.
			for (PsiMethod method : psiClass.getMethods()) {
				if (!method.isConstructor()) {
					Set<PsiMethod> methodsToFind = new HashSet<>();
					methodsToFind.add(method);
					final PsiMethod[] superMethods = method.findDeepestSuperMethods();
					ContainerUtil.addAll(methodsToFind, superMethods);

					// A fresh map for each method means each method adds exactly one descriptor,
					// keyed by its enclosing element.
					Map<PsiMember, NodeDescriptor> methodToDescriptorMap = new HashMap<>();

                    JavaCallHierarchyData data = new JavaCallHierarchyData(originalClass, method, originalType, method, methodsToFind, descriptor, methodToDescriptorMap, myProject);
                    CallHierarchyNodeDescriptor nodeDescriptor = (CallHierarchyNodeDescriptor) data.getNodeDescriptor();

                    // Its parent is the node descriptor taken from the call hierarchy data, which
                    // is built from the current descriptor.
                    CallHierarchyNodeDescriptor methodDescriptor = new CallHierarchyNodeDescriptor(myProject, nodeDescriptor, method,false,true);
                    methodToDescriptorMap.put(CallHierarchyNodeDescriptor.getEnclosingElement(method), methodDescriptor);
                    // a class declaration is no reference, so there is none to add
                    if (psiClass.getReference() != null) methodDescriptor.addReference(psiClass.getReference());
					ret.addAll(methodToDescriptorMap.values());
				}
			}
			return ArrayUtil.toObjectArray(ret);
        }
        assert memberElement instanceof PsiField : "Enclosing element should be a field, but was " + memberElement.getClass() + ", text: " + memberElement.getText();
		// 处理Field的情况
		return ReferencesSearch.search(memberElement, memberElement.getUseScope()).findAll()
				.stream()
				.map(PsiReference::getElement)
                .distinct()
                .map(element -> new CallHierarchyNodeDescriptor(myProject, baseDescriptor, element,false,false))
				.toArray();
    }

	@Nullable
	private Collection<?> buildMethodChildren(@NotNull HierarchyNodeDescriptor descriptor, PsiMethod method, PsiClass ownerClass,
			SearchScope searchScope, PsiClass originalClass, PsiClassType originalType) {

		if (method == null) return null;

		// The set holds the method itself plus the super methods it overrides, so calls made
		// through a supertype declaration are found as well.
		Set<PsiMethod> methodsToFind = new HashSet<>();
        methodsToFind.add(method);
        Map<PsiMember, NodeDescriptor> methodToDescriptorMap = new HashMap<>();

        // Deepest super methods are searched too, but only those for which
        // PsiUtils.isNonUserClassMember returns false.
        Arrays.stream(method.findDeepestSuperMethods())
                .filter(m -> !PsiUtils.isNonUserClassMember(m))
                .forEach(methodsToFind::add);

        // Each method in the set is searched separately, but every iteration writes into the same
        // map, and the map's values become the children.
        for (PsiMethod psiMethod : methodsToFind) {
            final JavaCallHierarchyData data = new JavaCallHierarchyData(originalClass, psiMethod, originalType,
                    method, methodsToFind, descriptor, methodToDescriptorMap, myProject);

            Runnable runnable = () -> MethodReferencesSearch.search(psiMethod, searchScope, true).forEach(
                    reference -> {
                        // A reference inside Javadoc, such as a link tag, is not a call; returning
                        // true skips it and continues the search.
                        if (PsiUtil.isInsideJavadocComment(reference.getElement())) {
                            return true;
                        }
                        // The receiver class comes from the qualifier's static type when there is
                        // a qualifier expression. For example, list.add(x) with list declared as
                        // ArrayList gives ArrayList. Otherwise it is the class that declares the
                        // resolved method.
                        PsiClass refClass = null;
                        if (reference instanceof PsiQualifiedReference) {
                            PsiElement qualifier = ((PsiQualifiedReference)reference).getQualifier();
                            if (qualifier instanceof PsiExpression) {
                                refClass = PsiUtil.resolveClassInClassTypeOnly(((PsiExpression)qualifier).getType());
                            }
                        }
                        if (refClass == null) {
                            final PsiElement element = reference.resolve();
                            if (element instanceof PsiMethod) {
                                final PsiMethod refMethod = (PsiMethod)element;
                                refClass = refMethod.getContainingClass();
                            }
                        }
                        // A reference is dropped when its receiver class and the owner class are
                        // unrelated in both directions. With Dog and Cat both extending Animal and
                        // a Dog owner, a call through Cat is dropped and a call through Animal is
                        // kept. The reference is also kept when either class is unknown.
                        if (ownerClass != null && refClass != null &&
                                        !InheritanceUtil.isInheritorOrSelf(ownerClass, refClass, true) &&
                                        !InheritanceUtil.isInheritorOrSelf(refClass, ownerClass, true)) return true;
                        // Registered processors receive the reference in order; a false return
                        // stops the remaining processors for this reference only, while the outer
                        // lambda still returns true so the search continues.
                        CallReferenceProcessor[] processors = CallReferenceProcessor.EP_NAME.getExtensions();
                        for (CallReferenceProcessor processor : processors) {
                            if (!processor.process(reference, data)) break;
                        }
                        return true;
                    });
            // The search runs synchronously on the calling thread under a progress window for the
            // method's project.
            ProgressManager.getInstance().runProcess(runnable,
                                                               new SmoothProgressAdapter(new ProgressWindow(true, method.getProject()), method.getProject()));
        }

		// The result is the map's values view, filled by the processors across every search above.
		return methodToDescriptorMap.values();
	}


    private static boolean isLocalOrAnonymousClass(PsiMember element) {
        // Local and anonymous classes have no qualified name, so a null qualified name identifies
        // both.
        return element instanceof PsiClass && ((PsiClass)element).getQualifiedName() == null;
    }


    @Override
    public String toString() {
        // This text is the structure's title, built from the formatted base element.
        return "Caller Hierarchy for " + formatBaseElementText();
    }
}
