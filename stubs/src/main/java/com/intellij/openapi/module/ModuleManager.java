package com.intellij.openapi.module;

import com.intellij.openapi.module.impl.ModuleImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import standin.Services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the IntelliJ IDE's ModuleManager: the project's modules, found on first use as the
 * folders under the project folder holding a pom.xml or a Gradle build file (parents first), or
 * else one module for the whole project folder.
 */
public final class ModuleManager {
    private static final Set<String> SKIPPED = Set.of("src", "target", "build", "out", "node_modules");
    private final Module[] modules;

    private ModuleManager(Project project) {
        VirtualFile base = LocalFileSystem.getInstance().findFileByPath(project.getBasePath());
        List<Module> found = new ArrayList<>();
        collect(project, base, found);
        if (found.isEmpty()) {
            found.add(new ModuleImpl(project, base, false));
        }
        modules = found.toArray(Module.EMPTY_ARRAY);
    }

    public static ModuleManager getInstance(Project project) {
        return Services.project(project, ModuleManager.class, () -> new ModuleManager(project));
    }

    private static void collect(Project project, VirtualFile dir, List<Module> found) {
        if (dir.findChild("pom.xml") != null || dir.findChild("build.gradle") != null
                || dir.findChild("build.gradle.kts") != null) {
            found.add(new ModuleImpl(project, dir, true));
        }
        VirtualFile[] children = dir.getChildren();
        Arrays.sort(children, Comparator.comparing(VirtualFile::getName));
        for (VirtualFile child : children) {
            if (child.isDirectory() && !child.getName().startsWith(".") && !SKIPPED.contains(child.getName())) {
                collect(project, child, found);
            }
        }
    }

    public Module[] getSortedModules() {
        return modules.clone();
    }
}
