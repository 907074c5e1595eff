/*
 * One instance per project through Services; the source roots are collected afresh from every
 * module on each call.
 */
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import standin.Services;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the IntelliJ IDE's ProjectRootManager: the project's file index and source roots.
 */
public final class ProjectRootManager {
    private final Project project;
    private final ProjectFileIndex fileIndex;

    private ProjectRootManager(Project project) {
        this.project = project;
        this.fileIndex = new ProjectFileIndex(project);
    }

    public static ProjectRootManager getInstance(Project project) {
        return Services.project(project, ProjectRootManager.class, () -> new ProjectRootManager(project));
    }

    public ProjectFileIndex getFileIndex() {
        return fileIndex;
    }

    /** The source roots (tests included) of all modules. */
    public VirtualFile[] getContentSourceRoots() {
        List<VirtualFile> roots = new ArrayList<>();
        for (Module module : ModuleManager.getInstance(project).getSortedModules()) {
            Collections.addAll(roots, ModuleRootManager.getInstance(module).getSourceRoots(true));
        }
        return roots.toArray(VirtualFile.EMPTY_ARRAY);
    }
}
