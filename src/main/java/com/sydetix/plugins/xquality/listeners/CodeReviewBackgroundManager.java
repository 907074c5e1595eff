/*
 * Keeps one CodeReviewBackgroundListener per Project in a static map, created lazily by
 * getInstance without calling start(). dispose persists the listener's reviewed records before
 * forgetting the project, so a later getInstance builds a fresh listener with an empty task map.
 */
package com.sydetix.plugins.xquality.listeners;

import com.intellij.openapi.project.Project;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class CodeReviewBackgroundManager {
    private static final Map<Project, CodeReviewBackgroundListener> instances = new HashMap<>();

    public static CodeReviewBackgroundListener getInstance(Project project) {
        CodeReviewBackgroundListener instance = instances.get(project);
        if (instance == null) {
            instance = createInstance(project);
        }

        return instance;
    }

    @NotNull
    private static CodeReviewBackgroundListener createInstance(Project project) {
        CodeReviewBackgroundListener instance = new CodeReviewBackgroundListener(project);
        instances.put(project, instance);
        return instance;
    }

    /**
     * Does nothing for a project that never got a listener.
     */
    public static void dispose(Project project) {
        CodeReviewBackgroundListener instance = instances.get(project);
        if (instance != null) {
            flushRecords(instance);
            instances.remove(project);
        }
    }

    private static void flushRecords(CodeReviewBackgroundListener listener) {
        listener.persistRecords();
    }
}
