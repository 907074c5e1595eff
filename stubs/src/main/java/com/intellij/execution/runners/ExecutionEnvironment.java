package com.intellij.execution.runners;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the IntelliJ IDE's ExecutionEnvironment: what a run was started for.
 */
public final class ExecutionEnvironment {
    private final Project project;
    private final String runProfileName;

    /**
     * The IDE's class is built from an executor, a runner and run settings instead.
     */
    public ExecutionEnvironment(@NotNull Project project, @NotNull String runProfileName) {
        this.project = project;
        this.runProfileName = runProfileName;
    }

    public @NotNull Project getProject() {
        return project;
    }

    public @NotNull String getRunProfileName() {
        return runProfileName;
    }
}
