package com.intellij.openapi.module;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.VirtualFile;

/**
 * Stand-in for the IntelliJ IDE's ModuleUtilCore: which module a file belongs to.
 */
public final class ModuleUtilCore {
    private ModuleUtilCore() {
    }

    public static Module findModuleForFile(VirtualFile file, Project project) {
        return ProjectRootManager.getInstance(project).getFileIndex().getModuleForFile(file);
    }

    /**
     * This stub ignores isTest, so any file of the module counts, unlike the IDE, which checks
     * test or production sources by it.
     */
    public static boolean moduleContainsFile(Module module, VirtualFile file, boolean isTest) {
        return module.equals(findModuleForFile(file, module.getProject()));
    }

    public static boolean isModuleDir(Module module, VirtualFile dir) {
        return dir.equals(ModuleRootManager.getInstance(module).getContentRoots()[0]);
    }
}
