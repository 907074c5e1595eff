/*
 * Runs a JGit status on each call; the IDE answers from changes it refreshes in the background.
 */
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.project.Project;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.jetbrains.annotations.NotNull;

import standin.Services;

/**
 * Stand-in for the IntelliJ IDE's ChangeListManager: the changes of the project's Git working
 * tree and index against HEAD, read with JGit when asked (untracked files are not changes).
 */
public class ChangeListManager {
    private final Project project;

    private ChangeListManager(Project project) {
        this.project = project;
    }

    public static ChangeListManager getInstance(@NotNull Project project) {
        return Services.project(project, ChangeListManager.class, () -> new ChangeListManager(project));
    }

    /** Empty when the project folder is not in a Git repository. */
    public @NotNull Collection<Change> getAllChanges() {
        FileRepositoryBuilder builder = new FileRepositoryBuilder().findGitDir(new File(project.getBasePath()));
        if (builder.getGitDir() == null) {
            return List.of();
        }
        try (Repository repository = builder.build(); Git git = new Git(repository)) {
            Status status = git.status().call();
            String root = repository.getWorkTree().getPath() + File.separator;
            Map<String, Change> changes = new LinkedHashMap<>();
            status.getAdded().forEach(p -> changes.put(p, new Change(null, root + p)));
            status.getRemoved().forEach(p -> changes.put(p, new Change(root + p, null)));
            status.getMissing().forEach(p -> changes.putIfAbsent(p, new Change(root + p, null)));
            // A file staged and then edited again is in both sets; putIfAbsent keeps one entry for
            // it.
            status.getChanged().forEach(p -> changes.putIfAbsent(p, new Change(root + p, root + p)));
            status.getModified().forEach(p -> changes.putIfAbsent(p, new Change(root + p, root + p)));
            return List.copyOf(changes.values());
        } catch (IOException | GitAPIException e) {
            throw new IllegalStateException("cannot read the Git status of " + project.getBasePath(), e);
        }
    }
}
