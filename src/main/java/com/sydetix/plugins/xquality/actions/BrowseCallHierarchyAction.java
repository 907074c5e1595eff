/*
 * Shows the callers of the member at the caret in the Hierarchy tool window. For both update and
 * actionPerformed, a call hierarchy provider is looked up from the event's PSI element, falling
 * back to its file, and the provider's target is found, falling back to the editor. update uses
 * that lookup only to set visibility and enabled state. actionPerformed repeats the same lookup,
 * hands the target to showHierarchy, and then records the target's text with ActivityRecorder.
 * showHierarchy puts a new browser into the hierarchy content manager and switches it to the
 * caller view once the tool window is active.
 */
package com.sydetix.plugins.xquality.actions;

import com.intellij.codeInsight.TargetElementUtil;
import com.intellij.ide.hierarchy.CallHierarchyBrowserBase;
import com.intellij.ide.hierarchy.HierarchyBrowser;
import com.intellij.ide.hierarchy.HierarchyBrowserBase;
import com.intellij.ide.hierarchy.HierarchyBrowserManager;
import com.intellij.ide.hierarchy.HierarchyProvider;
import com.intellij.ide.hierarchy.LanguageCallHierarchy;
import com.intellij.lang.LanguageExtension;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.DumbUnawareHider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowId;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMember;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;
import com.intellij.ui.content.ContentManager;
import com.intellij.util.containers.ContainerUtil;
import com.sydetix.plugins.xquality.data.CallHierarchyBrowserExt;
import com.sydetix.plugins.xquality.code.XpUserSession;
import com.sydetix.plugins.xquality.services.ActivityRecorder;

import java.util.List;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Opens the caller hierarchy of the element at the caret.
 */
public class BrowseCallHierarchyAction extends BaseAction implements DumbAware {

    private static final Logger LOG = Logger.getInstance(BrowseCallHierarchyAction.class);

    /**
     * Call hierarchy providers registered per language; update also uses it to hide the action
     * when no provider exists at all.
     */
    private final LanguageExtension<HierarchyProvider> providerExtension = LanguageCallHierarchy.INSTANCE;

    public final void actionPerformed(@NotNull final AnActionEvent e) {
        DataContext dataContext = e.getDataContext();
        Project project = e.getProject();
        if (project == null) {
            return;
        }
        // Commits pending editor changes so the PSI used for provider and target lookup matches
        // the current text.
        PsiDocumentManager.getInstance(project).commitAllDocuments();

        HierarchyProvider provider = getProvider(e);
        if (provider == null) {
            return;
        }

        PsiElement target = findTargetElement(dataContext, provider);
        if (target == null) {
            return;
        }
        showHierarchy(project, provider, target);
        // Runs whenever a target was found, even when showHierarchy returns early because the
        // target is not a valid PsiMember.
        ActivityRecorder.recordActivity(project, target.toString());
    }

    @Nullable
    private static PsiElement findTargetElement(DataContext dataContext, HierarchyProvider provider) {
        // Asks the provider first; only when it yields nothing is the element at the editor caret
        // used, with the flag value passed to TargetElementUtil as shown. No editor means no
        // target.
        PsiElement target = provider.getTarget(dataContext);
        if (target == null) {
            final Editor editor = CommonDataKeys.EDITOR.getData(dataContext);
            target = editor == null ? null : TargetElementUtil.findTargetElement(editor, 11);
        }
        return target;
    }


    @NotNull
    private static HierarchyBrowser showHierarchy(@NotNull Project project, @NotNull HierarchyProvider provider, @NotNull PsiElement target) {
        // only a valid member can be shown
        if (!(target instanceof PsiMember member) || !member.isValid()) {
            return null;
        }
        // Built for the member only; the caller view is chosen later, in the callback below.
        final CallHierarchyBrowserExt browser = new CallHierarchyBrowserExt(project, member);
        ContentManager contentManager = HierarchyBrowserManager.getInstance(project).getContentManager();
        Content content = contentManager.getSelectedContent();
        JComponent component = browser.getComponent();
        // A browser that is not dumb-aware is wrapped so that its component is handled while
        // indexing runs.
        if (!DumbService.isDumbAware(browser)) component = DumbService.getInstance(project).wrapGently(component, project);
        // The selected tab is reused only if it is not pinned: its old component is disposed and
        // replaced. When there is no selected tab, or it is pinned, a new tab is added instead.
        if (content != null && !content.isPinned()) {
            JComponent oldComponent = content.getComponent();
            // Unwraps the dumb-mode wrapper so that the disposal below reaches the browser
            // component itself.
            if (oldComponent instanceof DumbUnawareHider) oldComponent = ((DumbUnawareHider)oldComponent).getContent();
            if (oldComponent instanceof Disposable) {
                Disposer.dispose((Disposable)oldComponent);
            }
            content.setComponent(component);
        }
        else {
            ContentFactory contentFactory = ApplicationManager.getApplication().getService(ContentFactory.class);
            content = contentFactory.createContent(component, null, true);
            contentManager.addContent(content);
        }
        content.setHelpId("reference.toolWindows.hierarchy");
        contentManager.setSelectedContent(content);
        browser.setContent(content);

        // Runs after the tool window activates, which may be later; by then the browser may
        // already be disposed, so the view is changed only if it is still alive.
        final Runnable callBack = () -> {
            if (browser instanceof HierarchyBrowserBase && ((HierarchyBrowserBase)browser).isDisposed()) return;
            browser.changeView(CallHierarchyBrowserBase.getCallerType());
        };
        final ToolWindow toolWindow = ToolWindowManager.getInstance(project).getToolWindow(ToolWindowId.HIERARCHY);
        toolWindow.activate(callBack);

        // Ties the browser's lifetime to the tool window's content manager, so it is disposed
        // together with it.
        Disposer.register(toolWindow.getContentManager(), browser);
        return browser;
    }

    /**
     * Switches to the caller view directly, with no check for disposal.
     */
    private static void showCallerView(CallHierarchyBrowserExt browser) {
        browser.changeView(CallHierarchyBrowserBase.getCallerType());
    }


    @Override
    public void update(@NotNull AnActionEvent event) {
        // An invalid session, or no call hierarchy provider for any language, hides the action
        // entirely.
        if (!XpUserSession.isSessionValid() || !providerExtension.hasAnyExtensions()) {
            event.getPresentation().setVisible(false);
            return;
        }
        Presentation presentation = event.getPresentation();
        boolean isEnabledAndVisible = hasTarget(event);
        // In popup menus an action with no target is hidden; in other places it stays visible but
        // disabled.
        if (ActionPlaces.isPopupPlace(event.getPlace())) {
            presentation.setVisible(isEnabledAndVisible);
        }
        else {
            presentation.setVisible(true);
        }
        presentation.setEnabled(isEnabledAndVisible);
    }

    /**
     * Performs the same lookup as actionPerformed, so the action is enabled only when a click
     * would find a target.
     */
    private boolean hasTarget(AnActionEvent event) {
        HierarchyProvider provider = getProvider(event);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Using provider " + provider);
        }
        if (provider == null) return false;
        PsiElement target = findTargetElement(event.getDataContext(), provider);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Target: " + target);
        }
        return target != null;
    }

    @Nullable
    private HierarchyProvider getProvider(@NotNull final AnActionEvent e) {
        return findProvider(providerExtension, e.getData(CommonDataKeys.PSI_ELEMENT), e.getData(CommonDataKeys.PSI_FILE), e.getDataContext());
    }

    @Nullable
    private static HierarchyProvider findProvider(
            @NotNull final LanguageExtension<HierarchyProvider> providerExtension,
            @Nullable PsiElement psiElement,
            @Nullable final PsiFile psiFile,
            @NotNull final DataContext dataContext) {
        // The element's language is tried first; the file is used only when the element gives no
        // provider.
        final HierarchyProvider elementProvider = findProviderForElement(providerExtension, psiElement, dataContext);
        return elementProvider == null ? findProviderForElement(providerExtension, psiFile, dataContext) : elementProvider;
    }

    @Nullable
    private static HierarchyProvider findProviderForElement(final LanguageExtension<HierarchyProvider> providerExtension, @Nullable final PsiElement element, final DataContext dataContext) {
        if (element == null) {
            return null;
        }

        // Returns the first provider that can find a target. If none can, it returns the first
        // provider in the list anyway, or null for an empty list; actionPerformed then stops at
        // its own target check.
        final List<HierarchyProvider> list = providerExtension.allForLanguage(element.getLanguage());
        for (final HierarchyProvider provider : list) {
            provider.getTarget(dataContext);

            if (findTargetElement(dataContext, provider) != null) {
                return provider;
            }
        }
        return ContainerUtil.getFirstItem(list);
    }
}
