package com.intellij.util;

import com.intellij.openapi.application.AccessToken;

/**
 * Stand-in for the IntelliJ IDE's SlowOperations, replacing kotlin-compiler's shrunk copy: the IDE
 * only polices slow work on the event thread, which the stand-in IDE does not, so every section
 * is allowed.
 */
public final class SlowOperations {
    private SlowOperations() {
    }

    public static AccessToken knownIssue(String ytIssueId) {
        return AccessToken.EMPTY_ACCESS_TOKEN;
    }

    public static AccessToken startSection(String sectionName) {
        return AccessToken.EMPTY_ACCESS_TOKEN;
    }

    public static AccessToken allowSlowOperations(String activityName) {
        return AccessToken.EMPTY_ACCESS_TOKEN;
    }
}
