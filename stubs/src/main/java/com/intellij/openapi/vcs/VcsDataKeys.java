package com.intellij.openapi.vcs;

import com.intellij.openapi.actionSystem.DataKey;

/**
 * Stand-in for the IntelliJ IDE's VcsDataKeys, with the IDE's key names.
 */
public interface VcsDataKeys {
    DataKey<VcsKey> VCS = DataKey.create("VCS");
    DataKey<CommitMessageI> COMMIT_MESSAGE_CONTROL = DataKey.create("COMMIT_MESSAGE_CONTROL");
}
