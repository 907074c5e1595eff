/*
 * Finds which entry points reach given classes or members by walking the IDE call hierarchy upward
 * and classifying the topmost callers. scanReferences splits the class-to-member table into
 * batches of ten entries, each run on its own fixed thread pool, and every task adds to one shared
 * ReferenceResult. For each member, getTopCallers gathers leaf callers through the recursive
 * collectCallers, then scanMember passes each caller method to classifyReference, which consults
 * the AppSettingsState flags. scanApiReferences temporarily rewrites those global flags so only
 * web endpoints are recorded, then restores them.
 */
package com.sydetix.plugins.xquality.services;

import com.intellij.codeInsight.daemon.impl.DaemonProgressIndicator;
import com.intellij.ide.hierarchy.HierarchyTreeStructure;
import com.intellij.ide.hierarchy.call.CallHierarchyNodeDescriptor;
import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.util.PsiUtil;
import com.sydetix.plugins.xquality.code.PsiUtils;
import com.sydetix.plugins.xquality.data.CallerMethodsTreeStructureExt;
import com.sydetix.plugins.xquality.data.ReferenceResult;
import com.sydetix.plugins.xquality.log.NotificationLogger;
import com.sydetix.plugins.xquality.settings.AppSettingsState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.SerializationUtils;
import org.jetbrains.annotations.NotNull;

public class ReferenceService {

    private static final NotificationLogger log = new NotificationLogger(ReferenceService.class);

    /**
     * Returns one result holding the references found for all entries. An entry with an empty
     * member list has its class itself traced as the member; otherwise each listed member is
     * traced.
     */
    public static ReferenceResult scanReferences(Project project, Map<PsiClass, List<PsiMember>> memberClassTable) {
        ReferenceResult result = new ReferenceResult();
        List<Map.Entry<PsiClass, List<PsiMember>>> entryList = new ArrayList<>(memberClassTable.entrySet());
        int n = entryList.size();
        // Batch size and thread count are equal, so every entry of a batch gets its own thread;
        // for 25 entries the batches cover indexes 0-9, 10-19 and 20-24, run one after another.
        int interval = 10;
        for(int i=0; i<n; i=i+interval){
            // A fresh pool per batch is shut down below, so the next batch starts only after this
            // one ends or times out.
            ExecutorService service = Executors.newFixedThreadPool(interval);
            List<Future<?>> futures = new ArrayList<>();
            entryList.subList(i, Math.min(i+interval, n)).forEach(c -> {
                futures.add(service.submit(() -> {
                    PsiClass psiClass = c.getKey();
                    List<PsiMember> psiMembers = c.getValue();
                    if (psiMembers.isEmpty()) {
                        scanMember(project, psiClass, result);
                    }else{
                        scanMembers(project, psiMembers, result);
                    }
                }));
            });
            // shutdown lets submitted tasks finish but accepts no new ones, which awaitTermination
            // needs before it can return true.
            service.shutdown();
            try {
                // The 300-second limit applies to each batch, not to the whole scan.
                boolean finished = service.awaitTermination(300, TimeUnit.SECONDS);
                if (!finished) {
                    log.warnIn(project, "analysing 300s timeout");
                    // shutdownNow interrupts the running tasks; whatever they already added to the
                    // result is kept.
                    service.shutdownNow();
                }
                // An entry whose scan threw is reported; what the other entries found stays.
                for (Future<?> future : futures) {
                    try {
                        // Tasks still running after a timeout are skipped, since get would block
                        // on them.
                        if (future.isDone()) {
                            // get rethrows a task's failure as ExecutionException, whose cause is
                            // what gets logged.
                            future.get();
                        }
                    } catch (ExecutionException e) {
                        log.warnIn(project, "analysing failed: " + e.getCause());
                    }
                }
            } catch (InterruptedException e) {
                log.warnIn(project, e.getMessage());
                service.shutdownNow();
                // Restores the interrupt flag so code up the stack can see it; the loop still
                // moves on to later batches.
                Thread.currentThread().interrupt();
            }
        }

        return result;
    }

    /**
     * Traces each member in turn on the calling thread, adding to the same result.
     */
    public static void scanMembers(Project project, List<PsiMember> members, ReferenceResult result) {
        members.forEach(psiMember -> {
            scanMember(project, psiMember, result);
        });
    }

    /**
     * Classifies each distinct method among the member's top callers against its own containing
     * class.
     */
    private static void scanMember(Project project, PsiMember member, ReferenceResult result) {
        // PSI is read from pool threads here. Each step of the caller walk and each classification
        // takes its own read action, so a pending write action waits for one step, not the whole scan.
        List<PsiElement> elements = getTopCallers(project, member);
        List<PsiElement> psiMethods = elements.stream().filter(e -> e instanceof PsiMethod).distinct().collect(Collectors.toList());
        psiMethods.forEach(e -> {
            if (e instanceof PsiMethod) {
                PsiMethod psiMethod = (PsiMethod) e;
                ReadAction.run(() -> {
                    PsiClass psiClass = psiMethod.getContainingClass();
                    classifyReference(psiClass, psiMethod, result);
                });
            }
        });
    }

    /**
     * Returns the distinct method leaves of the member's caller tree, starting the walk at a root
     * descriptor built for the member; non-method leaves, such as a class passed as the member,
     * are dropped.
     */
    private static List<PsiElement> getTopCallers(@NotNull Project project, @NotNull PsiMember member) {
        log.debug("get top caller of " + ReadAction.compute(member::getName));
        // Building the tree structure and the root descriptor reads PSI, so each is created inside
        // a read action.
        CallerMethodsTreeStructureExt hierarchyTreeStructure = ReadAction.compute(() -> new CallerMethodsTreeStructureExt(project, member, "All"));
        CallHierarchyNodeDescriptor descriptor = ReadAction.compute(() -> new CallHierarchyNodeDescriptor(project, null, member, true, false));
        List<PsiElement> callers = new ArrayList<>();
        new DaemonProgressIndicator();
        collectCallers(hierarchyTreeStructure, descriptor, callers);

        return callers.stream().distinct().filter(c -> c instanceof PsiMethod).collect(Collectors.toList());
    }

    // Walks the caller hierarchy and records the leaves (callers without further callers), skipping platform and JDK classes.
    private static void collectCallers(HierarchyTreeStructure hierarchyTreeStructure, CallHierarchyNodeDescriptor descriptor, List<PsiElement> callers) {
        Object[] elements = ReadAction.compute(() -> hierarchyTreeStructure.getChildElements(descriptor));
        if (elements != null && elements.length != 0) {
            int count = elements.length;

            for(int index = 0; index < count; ++index) {
                Object element = elements[index];
                if (element instanceof CallHierarchyNodeDescriptor) {
                    CallHierarchyNodeDescriptor child = (CallHierarchyNodeDescriptor)element;
                    // Skips a child equal to its parent or to a node above it, so recursion, direct
                    // or through a cycle of callers, does not loop.
                    if (Stream.<NodeDescriptor<?>>iterate(descriptor, Objects::nonNull, NodeDescriptor::getParentDescriptor).noneMatch(child::equals)) {
                        // The calling member of this node is used both for the duplicate check and
                        // for the containing-class test below.
                        PsiMember method = ReadAction.compute(child::getEnclosingElement);
                        // A member already recorded as a leaf is not walked again, and local
                        // variables are ignored.
                        if (method != null && !callers.contains(method) && !PsiUtil.isJvmLocalVariable(method)) {
                            // A caller with no containing class, or whose class has no name, is
                            // dropped without being walked.
                            if (ReadAction.compute(() -> method.getContainingClass() != null && method.getContainingClass().getName() != null)){
                                // A local class has no qualified name; its callers are walked.
                                String packageName = ReadAction.compute(() -> StringUtil.notNullize(method.getContainingClass().getQualifiedName()));
                                // Callers in platform or JDK classes are neither walked nor
                                // recorded, so the walk stops at library boundaries.
                                if (packageName.startsWith("com.intellij") || packageName.startsWith("org.jetbrains") ||
                                        packageName.startsWith("java.") || packageName.startsWith("javax.")){
                                }else {
                                    collectCallers(hierarchyTreeStructure, child, callers);
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // No children means this node is a top caller; the root itself lands here when the
            // member has no callers, so the member's own enclosing member is recorded.
            PsiMember member = ReadAction.compute(() -> CallHierarchyNodeDescriptor.getEnclosingElement(descriptor.getEnclosingElement()));
            if (!callers.contains(member)) {
                callers.add(member);
            }
        }

    }

    /**
     * Text matching is checked on its own, so a method can be both a text reference and one other
     * kind. API, message listener and timer are exclusive and tried in that order: a method that
     * is both an endpoint and a listener counts only as API when both flags are on.
     */
    private static void classifyReference(PsiClass psiClass, PsiMethod psiMethod, ReferenceResult result){
        if (psiClass != null ) {
            // The text pattern is applied only when the option is on and its text is not blank.
            if (AppSettingsState.getInstance().callOfX && !AppSettingsState.getInstance().callOfXText.isBlank() &&
                    PsiUtils.matchesPattern(psiClass, psiMethod, AppSettingsState.getInstance().callOfXText)) {
                result.addTextReference(psiMethod);
            }
            if (AppSettingsState.getInstance().callOfAPI && PsiUtils.isWebEndpoint(psiClass, psiMethod)) {
                result.addAPIReference(psiMethod);
            }else if (AppSettingsState.getInstance().callOfMQ && PsiUtils.isMessageListener(psiClass, psiMethod)) {
                result.addMQReference(psiMethod);
            }else if (AppSettingsState.getInstance().callOfTimer && PsiUtils.isScheduledTask(psiClass, psiMethod)) {
                result.addTimerReference(psiMethod);
            }
        }
    }

    /**
     * Runs scanReferences with the flags forced to API-only classification, then puts the previous
     * flags back; the override is global, so anything reading the settings meanwhile sees it.
     */
    public static ReferenceResult scanApiReferences(Project project, Map<PsiClass, List<PsiMember>> memberClassTable) {
        HashMap<String, Boolean> settingsMap = saveAndOverrideSettings();
        ReferenceResult result = scanReferences(project, memberClassTable);
        restoreSettings(settingsMap);
        return result;
    }

    // Saves the current reference settings and enables only API references.
    private static HashMap<String, Boolean> saveAndOverrideSettings() {
        HashMap<String, Boolean> settingsMap = new HashMap<>();
        // Copies the four flag values before they are overwritten; callOfXText is not saved
        // because it is never changed here.
        settingsMap.put("callOfAPI", SerializationUtils.clone(AppSettingsState.getInstance().callOfAPI));
        settingsMap.put("callOfMQ", SerializationUtils.clone(AppSettingsState.getInstance().callOfMQ));
        settingsMap.put("callOfTimer", SerializationUtils.clone(AppSettingsState.getInstance().callOfTimer));
        settingsMap.put("callOfX", SerializationUtils.clone(AppSettingsState.getInstance().callOfX));
        AppSettingsState.getInstance().callOfAPI = true;
        AppSettingsState.getInstance().callOfMQ = false;
        AppSettingsState.getInstance().callOfTimer = false;
        AppSettingsState.getInstance().callOfX = false;
        return settingsMap;
    }

    /**
     * Writes back the flags saved by saveAndOverrideSettings, so the map must hold all four keys.
     */
    private static void restoreSettings(HashMap<String, Boolean> settingsMap) {
        AppSettingsState.getInstance().callOfAPI = settingsMap.get("callOfAPI");
        AppSettingsState.getInstance().callOfMQ = settingsMap.get("callOfMQ");
        AppSettingsState.getInstance().callOfTimer = settingsMap.get("callOfTimer");
        AppSettingsState.getInstance().callOfX = settingsMap.get("callOfX");
    }
}
