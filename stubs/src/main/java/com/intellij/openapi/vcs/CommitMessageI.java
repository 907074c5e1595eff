package com.intellij.openapi.vcs;

/**
 * Stand-in for the IntelliJ IDE's CommitMessageI: a control holding the commit message.
 */
public interface CommitMessageI {
    void setCommitMessage(String message);
}
