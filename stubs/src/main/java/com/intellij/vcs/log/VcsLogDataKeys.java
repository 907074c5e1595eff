package com.intellij.vcs.log;

import com.intellij.openapi.actionSystem.DataKey;

/**
 * Stand-in for the IntelliJ IDE's VcsLogDataKeys, with the IDE's key names.
 */
public final class VcsLogDataKeys {
    public static final DataKey<VcsLog> VCS_LOG = DataKey.create("Vcs.Log");

    private VcsLogDataKeys() {
    }
}
