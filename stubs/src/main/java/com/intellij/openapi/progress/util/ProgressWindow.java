package com.intellij.openapi.progress.util;

import com.intellij.openapi.project.Project;

/**
 * Stand-in for the IntelliJ IDE's ProgressWindow: the progress indicator of a process run for a
 * project; the stand-in shows no window of its own.
 */
public class ProgressWindow extends AbstractProgressIndicatorExBase {
    private final Project project;
    private final boolean shouldShowCancel;

    public ProgressWindow(boolean shouldShowCancel, Project project) {
        this.shouldShowCancel = shouldShowCancel;
        this.project = project;
    }

    public Project getProject() {
        return project;
    }

    public boolean isCancellable() {
        return shouldShowCancel;
    }
}
