package com.intellij.openapi.project;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the IntelliJ IDE's ProjectUtil: the path of a file as shown to the user.
 */
public final class ProjectUtil {
    private ProjectUtil() {
    }

    /** The path under the project folder, e.g. "src/A.java", or the whole path of a file outside it. */
    public static @NotNull String calcRelativeToProjectPath(@NotNull VirtualFile file, Project project) {
        String base = project == null ? null : project.getBasePath();
        String path = file.getPath();
        return base != null && path.startsWith(base + "/") ? path.substring(base.length() + 1) : file.getPresentableUrl();
    }
}
