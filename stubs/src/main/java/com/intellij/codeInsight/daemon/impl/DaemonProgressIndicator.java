package com.intellij.codeInsight.daemon.impl;

import com.intellij.openapi.progress.StandardProgressIndicator;
import com.intellij.openapi.progress.util.AbstractProgressIndicatorBase;

/**
 * Stand-in for the IntelliJ IDE's DaemonProgressIndicator: the progress indicator code analysis runs
 * under; cancelling it stops the analysis at its next check.
 */
public class DaemonProgressIndicator extends AbstractProgressIndicatorBase implements StandardProgressIndicator {
}
