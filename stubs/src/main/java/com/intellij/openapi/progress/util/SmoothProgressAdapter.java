package com.intellij.openapi.progress.util;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ex.ProgressIndicatorEx;

/**
 * Stand-in for the IntelliJ IDE's SmoothProgressAdapter: an indicator that passes its progress
 * (start, stop, text, fraction, cancel) on to the original one.
 */
public class SmoothProgressAdapter extends AbstractProgressIndicatorExBase {
    private final ProgressIndicator original;

    public SmoothProgressAdapter(ProgressIndicator original, Project project) {
        this.original = original;
        if (original instanceof ProgressIndicatorEx) {
            addStateDelegate((ProgressIndicatorEx) original);
        }
    }

    public ProgressIndicator getOriginalProgressIndicator() {
        return original;
    }
}
