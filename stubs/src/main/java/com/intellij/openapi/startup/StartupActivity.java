package com.intellij.openapi.startup;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the IntelliJ IDE's StartupActivity: run by the IDE once a project is open.
 */
public interface StartupActivity {
    void runActivity(@NotNull Project project);
}
