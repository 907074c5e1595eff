/*
 * Decides by path containment alone; the IDE's excluded folders are not considered, so an excluded
 * file under a source root counts.
 */
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;

/**
 * Stand-in for the IntelliJ IDE's ProjectFileIndex: where a file lies among the project's modules.
 */
public final class ProjectFileIndex {
    private final Project project;

    ProjectFileIndex(Project project) {
        this.project = project;
    }

    /** The innermost module whose folder holds the file, or null. */
    public Module getModuleForFile(VirtualFile file) {
        Module found = null;
        int depth = -1;
        for (Module module : ModuleManager.getInstance(project).getSortedModules()) {
            VirtualFile root = ModuleRootManager.getInstance(module).getContentRoots()[0];
            if (file != null && VfsUtilCore.isAncestor(root, file, false) && root.getPath().length() > depth) {
                found = module;
                depth = root.getPath().length();
            }
        }
        return found;
    }

    public boolean isInSourceContent(VirtualFile file) {
        for (VirtualFile root : ProjectRootManager.getInstance(project).getContentSourceRoots()) {
            if (VfsUtilCore.isAncestor(root, file, false)) {
                return true;
            }
        }
        return false;
    }
}
