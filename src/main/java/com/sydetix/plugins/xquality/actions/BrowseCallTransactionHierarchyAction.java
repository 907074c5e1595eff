/*
 * Finds the methods that call the method under the caret and keeps only the callers that are
 * transaction-related, then shows them in a CallersToolWindow panel inside the "Translation" tool
 * window. A caller counts as transaction-related if it carries one of
 * TransactionConstants.TRANSACTION_ANNOTATIONS, or if its body calls
 * TransactionSynchronizationManager.registerSynchronization or
 * ApplicationEventPublisher.publishEvent. update and actionPerformed both resolve a language
 * HierarchyProvider first and then a target element, so the action is enabled only when both can
 * be found. The file also holds a call-hierarchy browser and tree structure that feed a fixed
 * caller list into the "Hierarchy" tool window, and a comparator that moves the caret's enclosing
 * method to the front.
 */
package com.sydetix.plugins.xquality.actions;

import com.intellij.codeInsight.TargetElementUtil;
import com.intellij.ide.hierarchy.CallHierarchyBrowserBase;
import com.intellij.ide.hierarchy.HierarchyBrowserBase;
import com.intellij.ide.hierarchy.HierarchyBrowserManager;
import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.ide.hierarchy.HierarchyProvider;
import com.intellij.ide.hierarchy.HierarchyTreeStructure;
import com.intellij.ide.hierarchy.LanguageCallHierarchy;
import com.intellij.ide.hierarchy.call.CallHierarchyNodeDescriptor;
import com.intellij.ide.hierarchy.call.CalleeMethodsTreeStructure;
import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.lang.LanguageExtension;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.DumbUnawareHider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.search.searches.MethodReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;
import com.intellij.ui.content.ContentManager;
import com.intellij.util.containers.ContainerUtil;
import com.sydetix.plugins.xquality.code.TransactionConstants;
import com.sydetix.plugins.xquality.data.CallHierarchyBrowserExt;
import com.sydetix.plugins.xquality.data.CallerMethodsTreeStructureExt;
import com.sydetix.plugins.xquality.log.NotificationLogger;
import com.sydetix.plugins.xquality.services.ActivityRecorder;
import com.sydetix.plugins.xquality.ui2.CallersToolWindow;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the transaction related callers of the selected method and lists them
 * in a tab of the Translation tool window.
 */
public class BrowseCallTransactionHierarchyAction extends BaseAction implements DumbAware {

    /**
     * Used for debug output of the chosen provider and target, and for an info line per matching
     * caller.
     */
    private static final Logger LOG         = Logger.getInstance(BrowseCallTransactionHierarchyAction.class);
    /**
     * Shows the informational notification raised when no reference to the target sits inside a
     * transaction-related method.
     */
    private static final NotificationLogger messageReporter = new NotificationLogger(CurlCopyAction.class);

    /**
     * Call hierarchy providers registered per language; update hides the action when none exist,
     * and lookups filter them by the language of the selected element or file.
     */
    private final LanguageExtension<HierarchyProvider> hierarchyProviders = LanguageCallHierarchy.INSTANCE;

    @Override
    public final void actionPerformed(@NotNull AnActionEvent e) {
        DataContext dataContext = e.getDataContext();
        Project project = e.getProject();
        if (project == null) {
            return;
        }

        // Committing pushes unsaved editor text into the PSI, so the reference search and
        // annotation checks below see the current code rather than the last committed state.
        PsiDocumentManager.getInstance(project).commitAllDocuments();
        HierarchyProvider provider = getProvider(e);
        if (provider == null) {
            return;
        }
        // Returns quietly when neither the provider nor the editor fallback yields an element, so
        // no notification is shown in that case.
        PsiElement target = findTargetElement(dataContext, provider);
        if (target == null) {
            return;
        }
        // The method enclosing the caret is separate from the target: the target may be a method
        // referenced at the caret, and this one is used only to order the resulting callers.
        Editor editor = dataContext.getData(CommonDataKeys.EDITOR);
        PsiMethod targetMethod = null;

        if (editor != null) {
            PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
            if (psiFile != null) {
                targetMethod = PsiTreeUtil.getParentOfType(psiFile.findElementAt(editor.getCaretModel().getOffset()), PsiMethod.class);
            }
        }

        // Only method targets are searched; any other target, such as a class, skips straight to
        // recording the activity.
        if (target instanceof PsiMethod) {
            List<PsiMethod> callers = findCallers((PsiMethod) target, targetMethod);

            if (callers.isEmpty()) {
                messageReporter.showInfo("调用链中没有与事务相关的方法");
            } else {
                showCallers(project, (PsiMethod) target, callers);
            }
        }
        // Runs for every non-null target, including non-method targets and searches that found no
        // qualifying callers.
        ActivityRecorder.record(project, target.toString());
    }

    /**
     * Same caret lookup as in actionPerformed: returns the innermost method containing the caret
     * offset, or null when there is no editor, no PSI file, or the caret lies outside any method.
     */
    private static PsiMethod findTargetMethod(Project project, DataContext dataContext) {
        Editor editor = dataContext.getData(CommonDataKeys.EDITOR);
        if (editor == null) {
            return null;
        }
        PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
        if (psiFile == null) {
            return null;
        }

        return PsiTreeUtil.getParentOfType(psiFile.findElementAt(editor.getCaretModel().getOffset()), PsiMethod.class);
    }

    /**
     * The provider's own target takes priority; the editor-based TargetElementUtil lookup is used
     * only when the provider returns null. The result is null when there is neither a provider
     * target nor an editor.
     */
    @Nullable
    private static PsiElement findTargetElement(DataContext dataContext, HierarchyProvider provider) {
        PsiElement target = provider.getTarget(dataContext);
        if (target == null) {
            Editor editor = CommonDataKeys.EDITOR.getData(dataContext);
            if (editor == null) {
                return null;
            }
            final int flags = 11;
            target = TargetElementUtil.findTargetElement(editor, flags);
            if (target == null) {
                return null;
            }
        }
        return target;
    }

    /**
     * Repeats the search-and-display steps of actionPerformed for an already resolved target and
     * caret method, with the same notification when the filtered list is empty.
     */
    private void createAndAddToPanel(@NotNull Project project, @NotNull PsiElement target, PsiMethod targetMethod) {
        if (target instanceof PsiMethod) {
            List<PsiMethod> callers = findCallers((PsiMethod) target, targetMethod);

            if (callers.isEmpty()) {
                messageReporter.showInfo("调用链中没有与事务相关的方法");
            } else {
                showCallers(project, (PsiMethod) target, callers);
            }
        }


    }

    /**
     * Hosts a TransactionCallHierarchyBrowser in the Hierarchy content manager. It reuses the
     * selected tab unless that tab is pinned or absent, in which case it adds a new tab. It then
     * activates the Hierarchy window and switches the browser to the caller view. An empty list
     * returns before anything is created.
     */
    private void showCallerHierarchy(Project project, PsiMethod target, List<PsiMethod> callers) {
        if (callers.isEmpty()) {
            return;
        }

        TransactionCallHierarchyBrowser hierarchyBrowser = new TransactionCallHierarchyBrowser(project, target, callers);
        ContentManager contentManager = HierarchyBrowserManager.getInstance(project).getContentManager();
        Content hierarchyContent = contentManager.getSelectedContent();
        JComponent cmp = hierarchyBrowser.getComponent();
        // A browser that is not dumb-aware is wrapped so its component is hidden while indexing
        // runs, instead of querying incomplete indexes.
        if (!DumbService.isDumbAware(hierarchyBrowser)) {
            cmp = DumbService.getInstance(project).wrapGently(cmp, project);
        }
        if (hierarchyContent == null || hierarchyContent.isPinned()) {
            hierarchyContent = ApplicationManager.getApplication().getService(ContentFactory.class).createContent(cmp,
                    null, true);
            contentManager.addContent(hierarchyContent);
        } else {
            final JComponent previousComp = hierarchyContent.getComponent();

            // The wrapper from wrapGently holds the real component, so it is unwrapped first;
            // disposing the wrapper alone would leave the old browser alive.
            JComponent toDispose = previousComp instanceof DumbUnawareHider ? ((DumbUnawareHider) previousComp).getContent() : previousComp;

            if (toDispose instanceof Disposable) {
                Disposer.dispose((Disposable) toDispose);
            }

            hierarchyContent.setComponent(cmp);
        }

        hierarchyContent.setHelpId("reference.toolWindows.hierarchy");
        contentManager.setSelectedContent(hierarchyContent);
        // Links the browser to the tab it now lives in, after the tab is selected.
        hierarchyBrowser.setContent(hierarchyContent);

        // Runs after the tool window finishes activating; the disposed check stops changeView from
        // rebuilding a browser whose tab was replaced in the meantime.
        Runnable request = new Runnable() {
            @Override
            public void run() {
                if ((hierarchyBrowser instanceof HierarchyBrowserBase) && ((HierarchyBrowserBase) hierarchyBrowser).isDisposed()) {
                    return;
                }

                hierarchyBrowser.changeView(CallHierarchyBrowserBase.getCallerType());
            }
        };

        ToolWindow hierarchyToolWindow = ToolWindowManager.getInstance(project).getToolWindow("Hierarchy");

        hierarchyToolWindow.activate(request);

        // Ties the browser's lifetime to the tool window's content manager, so the browser is
        // disposed together with it.
        Disposer.register(hierarchyToolWindow.getContentManager(), hierarchyBrowser);
    }

    /**
     * Switches an existing browser to the caller tree, the same view the activation callback in
     * showCallerHierarchy selects.
     */
    private static void switchToCallerView(TransactionCallHierarchyBrowser hierarchyBrowser) {
        hierarchyBrowser.changeView(CallHierarchyBrowserBase.getCallerType());
    }

    /**
     * Builds a CallersToolWindow for the list and places its panel in the "Translation" tool
     * window. If a tab is found there, its JPanel contents are swapped; otherwise a new tab titled
     * "Callers of <name>" is added. Nothing happens when the list is empty or that tool window is
     * not registered.
     */
    private static void showCallers(Project project, PsiMethod target, List<PsiMethod> callers) {
        if (callers.isEmpty()) {
            return;
        }

        String toolWindowTitle = "Callers of " + target.getName();

        CallersToolWindow callersToolWindow = new CallersToolWindow(project, target);
        callersToolWindow.showCallers(callers);


        String toolWindowId = "Translation";
        ToolWindow toolWindow = ToolWindowManager.getInstance(project).getToolWindow(toolWindowId);

        if (toolWindow != null) {
            ContentManager contentManager = toolWindow.getContentManager();
            // Each content of a manager reports that manager, so this normally returns the
            // window's first tab, which is then reused on every run.
            Content content = findContent(project, contentManager, toolWindowId);

            if (content != null) {
                JComponent mainPanel = content.getComponent();

                if (mainPanel instanceof JPanel) {
                    // Clearing first stops repeated runs from stacking old caller panels.
                    // revalidate and repaint are needed because children of an already visible
                    // Swing container changed.
                    mainPanel.removeAll();
                    mainPanel.add(callersToolWindow.panel, BorderLayout.CENTER);
                    mainPanel.revalidate();
                    mainPanel.repaint();
                }
                // The reuse path both retitles and focuses the window, while the new-tab path
                // below only shows it.
                toolWindow.setTitle(toolWindowTitle);
                toolWindow.activate(null);
            } else {
                ContentFactory contentFactory = ContentFactory.getInstance();
                Content newContent = contentFactory.createContent(callersToolWindow.panel, toolWindowTitle, false);
                contentManager.addContent(newContent);
                toolWindow.show(null);
            }
        }
    }

    /**
     * Looks up the tool window by id again and returns the first of its contents whose manager
     * equals the given manager, or null when the window is missing or nothing matches.
     */
    private static Content findContent(Project project, ContentManager contentManager, String toolWindowId) {
        ToolWindow toolWindow = ToolWindowManager.getInstance(project).getToolWindow(toolWindowId);
        if (toolWindow != null) {
            for (Content content : toolWindow.getContentManager().getContents()) {
                if (Objects.equals(content.getManager(), contentManager)) {
                    return content;
                }
            }
        }
        return null;
    }

    /**
     * Collects every reference to psiMethod, maps each one to its innermost enclosing method, and
     * keeps the enclosing methods that pass isTransactional. References outside any method body,
     * such as field initializers, are dropped. A caller is added once per reference, so a method
     * that calls psiMethod twice appears twice.
     */
    private List<PsiMethod> findCallers(PsiMethod psiMethod, PsiMethod targetMethod) {
        List<PsiMethod> callerList = new ArrayList<>();
        Collection<PsiReference> references = MethodReferencesSearch.search(psiMethod).findAll();

        if (references.isEmpty()) {
            return Collections.emptyList();
        }

        references.forEach(psiReference -> {
            PsiElement element = psiReference.getElement();
            PsiMethod caller = PsiTreeUtil.getParentOfType(element, PsiMethod.class);
            if (Objects.nonNull(caller)) {
                if (isTransactional(caller)) {
                    LOG.info("符合条件的方法->{}" + caller.getName());
                    callerList.add(caller);
                }
            }
        });

        if (callerList.isEmpty()) {
            return Collections.emptyList();
        }

        // With a null caret method the comparator returns 0 for every pair, and List.sort is
        // stable. For example, callers [a, b] stay [a, b], while [a, c] with c as the caret method
        // becomes [c, a].
        if (!psiMethod.equals(targetMethod)) {
            callerList.sort(new CallerOrderComparator(targetMethod));
        }

        return callerList;
    }

    /**
     * Checks are ordered from cheapest to most expensive. Annotation names are matched exactly
     * against TransactionConstants.TRANSACTION_ANNOTATIONS, and the two body scans run only when
     * no listed annotation is found.
     */
    private static boolean isTransactional(PsiMethod psiMethod) {
        if (psiMethod == null) {
            return false;
        }

        for (String annotation : TransactionConstants.TRANSACTION_ANNOTATIONS) {
            for (PsiAnnotation psiAnnotation : psiMethod.getAnnotations()) {
                // getQualifiedName is null for annotations that cannot be resolved, so those never
                // match.
                if (psiAnnotation.getQualifiedName() != null && psiAnnotation.getQualifiedName().equals(annotation)) {
                    return true;
                }
            }
        }

        // Registering a transaction synchronization inside the body also marks the method as
        // transaction-related.
        if (callsMethod(psiMethod, "org.springframework.transaction.support.TransactionSynchronizationManager",
                "registerSynchronization")) {
            return true;
        }

        // Publishing an application event is the last rule checked, so its result decides the
        // outcome when the first two checks fail.
        return callsMethod(psiMethod, "org.springframework.context.ApplicationEventPublisher", "publishEvent");
    }

    /**
     * findChildrenOfType walks the whole body recursively, including calls inside lambdas and
     * nested blocks. Each call is resolved, and unresolved calls are skipped. A match requires the
     * exact qualified name of the class that declares the resolved method plus an exact method
     * name.
     */
    private static boolean callsMethod(PsiMethod method, String className, String methodName) {
        if (method == null) {
            return false;
        }
        Collection<PsiMethodCallExpression> methodCalls = PsiTreeUtil.findChildrenOfType(method.getBody(),
                PsiMethodCallExpression.class);
        for (PsiMethodCallExpression methodCall : methodCalls) {
            PsiElement resolved = methodCall.getMethodExpression().resolve();
            if (resolved instanceof PsiMethod) {
                PsiMethod calledMethod = (PsiMethod) resolved;
                PsiClass calledMethodClass = calledMethod.getContainingClass();
                if (calledMethodClass != null && calledMethodClass.getQualifiedName() != null && calledMethodClass.getQualifiedName().equals(className) && calledMethod.getName()
                        .equals(methodName)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * In popup menus the action is hidden without a target; in other places, such as the main
     * menu, it stays visible but is disabled. When no provider is registered for any language, it
     * is hidden everywhere.
     */
    @Override
    public void update(@NotNull AnActionEvent e) {
        if (!hierarchyProviders.hasAnyExtensions()) {
            e.getPresentation().setVisible(false);
            return;
        }
        final boolean hasTarget = hasTarget(e);
        if (ActionPlaces.isPopupPlace(e.getPlace())) {
            e.getPresentation().setVisible(hasTarget);
        } else {
            e.getPresentation().setVisible(true);
        }
        e.getPresentation().setEnabled(hasTarget);
    }

    /**
     * Performs the same provider-then-target lookup as actionPerformed, so the enabled state
     * matches whether actionPerformed would proceed past its early returns.
     */
    private boolean hasTarget(AnActionEvent event) {
        HierarchyProvider provider = getProvider(event);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Using provider " + provider);
        }
        if (provider == null) {
            return false;
        }
        final PsiElement target = findTargetElement(event.getDataContext(), provider);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Target: " + target);
        }
        if (target == null) {
            return false;
        }
        return true;
    }

    /**
     * Tries the selected PSI element first and falls back to the file, so a provider can still be
     * found when no single element is selected.
     */
    @Nullable
    private HierarchyProvider getProvider(@NotNull AnActionEvent e) {
        DataContext dataContext = e.getDataContext();
        return findProvider(hierarchyProviders, e.getData(CommonDataKeys.PSI_ELEMENT), e.getData(CommonDataKeys.PSI_FILE),
                dataContext);
    }

    @Nullable
    private static HierarchyProvider findProvider(@NotNull LanguageExtension<HierarchyProvider> extension, @Nullable PsiElement psiElement,
                                                  @Nullable PsiFile psiFile, @NotNull DataContext dataContext) {
        HierarchyProvider provider = findProviderForElement(extension, psiElement, dataContext);
        if (provider == null) {
            provider = findProviderForElement(extension, psiFile, dataContext);
        }

        return provider;
    }

    /**
     * Returns the first provider for the element's language that yields a target, or else the
     * first provider for that language, or null when there are none. Because findTargetElement
     * falls back to an editor lookup that ignores the provider, the first provider is chosen
     * whenever that lookup finds an element.
     */
    @Nullable
    private static HierarchyProvider findProviderForElement(LanguageExtension<HierarchyProvider> hierarchyProviders,
                                                            @Nullable PsiElement element, DataContext dataContext) {
        if (element == null) {
            return null;
        }
        List<HierarchyProvider> providers = hierarchyProviders.allForLanguage(element.getLanguage());
        for (HierarchyProvider hierarchyProvider : providers) {
            PsiElement selected = findTargetElement(dataContext, hierarchyProvider);
            if (selected != null) {
                return hierarchyProvider;
            }
        }
        return ContainerUtil.getFirstItem(providers);
    }

    /**
     * Depth-first, parent-before-children collection of every PsiReferenceExpression at or below
     * body. For example, a qualified reference a.b yields a.b first and then its qualifier a.
     */
    final List<PsiReferenceExpression> findReferenceExpressions(final PsiElement body, final String[] calls) {
        final List<PsiReferenceExpression> referenceExpressions = new ArrayList<>();

        // Collect all reference expressions in this body
        if (body instanceof PsiReferenceExpression) {
            referenceExpressions.add((PsiReferenceExpression) body);
        }

        // Iterate through all child elements of this body element
        for (PsiElement child : body.getChildren()) {
            referenceExpressions.addAll(findReferenceExpressions(child, calls));
        }
        return referenceExpressions;
    }

    /**
     * Returns true when any entry equals text ignoring case; an empty array yields false.
     */
    private static boolean containsIgnoreCase(final String[] calls, final String text) {
        for (String call : calls) {
            if (call.equalsIgnoreCase(text)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Inner class, so its tree structure can reach the enclosing action's
     * findReferenceExpressions. The caller view is built from the supplied callers instead of a
     * fresh search, the callee view uses the platform structure, and any other view type gets
     * null. The result is also kept in hierarchyTreeStructure, and psiElement is assumed to be a
     * PsiMember.
     */
    final class TransactionCallHierarchyBrowser extends CallHierarchyBrowserExt {
        private final List<PsiMethod> callers;

        public TransactionCallHierarchyBrowser(Project project, PsiMethod method, List<PsiMethod> callers) {
            super(project, method);
            this.callers = callers;
        }

        @Override
        public final HierarchyTreeStructure createHierarchyTreeStructure(@NotNull final String typeName, @NotNull final PsiElement psiElement) {
            HierarchyTreeStructure structure;
            if (getCallerType().equals(typeName)) {
                structure = new TransactionCallerTreeStructure(myProject, (PsiMember) psiElement, getCurrentScopeType(), callers);
            } else if (getCalleeType().equals(typeName)) {
                structure = new CalleeMethodsTreeStructure(myProject, (PsiMember) psiElement, getCurrentScopeType());
            } else {
                structure = null;
            }
            hierarchyTreeStructure = structure;
            return structure;

        }
    }

    /**
     * The first buildChildren call turns the supplied callers into root children and sets
     * collected. Later calls, made when deeper nodes are expanded, derive children from the
     * reference expressions inside the expanded member. If callers is empty, collected stays false
     * and every call returns an empty array.
     */
    final class TransactionCallerTreeStructure extends CallerMethodsTreeStructureExt {
        private final List<PsiMethod> callers;
        private boolean collected = false;

        public TransactionCallerTreeStructure(Project project, PsiMember member, String scopeType, List<PsiMethod> callers) {
            super(project, member, scopeType);
            this.callers = callers;
        }

        @Override
        @NotNull
        public final Object[] buildChildren(@NotNull final HierarchyNodeDescriptor descriptor, PsiMember psi, HierarchyNodeDescriptor nodeDescriptor, PsiClass psiClass) {
            // Keyed by the enclosing member, so several references in the same member merge into
            // one node instead of producing duplicate nodes.
            final Map<PsiMember, NodeDescriptor<?>> methodToDescriptorMap = new HashMap<>();

            // After the first build, children come from the reference expressions of the member
            if (collected) {
                for (PsiReferenceExpression referenceExpression : findReferenceExpressions(psi, TransactionConstants.TRANSACTION_CALLS)) {
                    PsiElement element = referenceExpression.getElement();
                    addReference((CallHierarchyNodeDescriptor) descriptor, methodToDescriptorMap, element);
                }

                return methodToDescriptorMap.values().toArray();

            }

            for (PsiMethod method : callers) {
                addReference((CallHierarchyNodeDescriptor) descriptor, methodToDescriptorMap, method);
                collected = true;
            }

            return methodToDescriptorMap.values().toArray();
        }


        /**
         * Creates one descriptor per enclosing member. A later reference that the descriptor does
         * not yet hold raises its usage count, while a repeated identical reference does not. For
         * example, two distinct calls inside method m give one node for m with its count raised
         * once.
         */
        private void addReference(CallHierarchyNodeDescriptor descriptor, Map<PsiMember, NodeDescriptor<?>> methodToDescriptorMap, PsiElement element) {
            final PsiMember enclosingElement = CallHierarchyNodeDescriptor.getEnclosingElement(element);
            synchronized (methodToDescriptorMap) {
                CallHierarchyNodeDescriptor d = (CallHierarchyNodeDescriptor) methodToDescriptorMap.get(enclosingElement);
                if (d == null) {
                    d = new CallHierarchyNodeDescriptor(myProject, descriptor, element, false, true);
                    methodToDescriptorMap.put(enclosingElement, d);
                } else if (!d.hasReference(element.getReference())) {
                    d.incrementUsageCount();
                }

                d.addReference(element.getReference());
            }
        }


        /**
         * Recurses into the PsiMethod elements that are direct PSI children of the method body,
         * passing the same descriptor down. getChildrenOfType returns null when there are none,
         * which the check below handles.
         */
        private void addChildMethods(PsiMethod psi, CallHierarchyNodeDescriptor descriptor) {
            findReferenceExpressions(psi.getBody(), TransactionConstants.TRANSACTION_CALLS).forEach(expression -> {
            });


            PsiMethod[] methods = PsiTreeUtil.getChildrenOfType(psi.getBody(), PsiMethod.class);
            if (methods != null) {
                for (PsiMethod child : methods) {
                    addChildMethods(child, descriptor);
                }
            }
        }
    }

    /**
     * Raw Comparator whose compare casts both arguments to PsiMethod. Only comparisons involving
     * the target method are non-zero, so a stable sort moves the target to the front and keeps the
     * search order for everything else.
     */
    public static final class CallerOrderComparator implements Comparator {
        private final PsiMethod target;

        public CallerOrderComparator(final PsiMethod target) {
            this.target = target;
        }

        /**
         * For example, compare(target, x) is -1, compare(x, target) is 1, and compare(x, y) is 0.
         * A null target never equals either side, so the result is always 0.
         */
        private int compareWithTarget(final PsiMethod left, final PsiMethod right) {

            // Sort items pointing to the target item to be the first items, so that
            // they're visible without scrolling
            if (left.equals(target)) {
                return -1;
            }
            if (right.equals(target)) {
                return 1;
            }
            return 0;
        }

        @Override
        public final int compare(Object o1, Object o2) {
            PsiMethod p1 = (PsiMethod) o1;
            PsiMethod p2 = (PsiMethod) o2;

            return compareWithTarget(p1, p2);
        }
    }
}
