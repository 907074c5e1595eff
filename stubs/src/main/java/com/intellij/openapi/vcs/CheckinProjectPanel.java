package com.intellij.openapi.vcs;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.ui.Refreshable;

import java.io.File;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the IntelliJ IDE's CheckinProjectPanel: the commit panel, with its message and the
 * changes (and their files) chosen for the commit (the stand-in IDE's commit panel is one).
 */
public interface CheckinProjectPanel extends Refreshable, CommitMessageI {
    @NotNull
    Project getProject();

    @NotNull
    Collection<File> getFiles();

    @NotNull
    Collection<Change> getSelectedChanges();

    @NotNull
    String getCommitMessage();
}
