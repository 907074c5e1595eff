package com.intellij.vcs.log;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the IntelliJ IDE's VcsLog: the Git log view (the stand-in IDE's Git log panel is
 * one), giving the commits selected in it.
 */
public interface VcsLog {
    @NotNull
    List<CommitId> getSelectedCommits();
}
