package standin;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Part of the stand-in IDE (not an IDE class): the Java files under the project's source roots,
 * which the stand-ins of the IDE's index-backed searches walk.
 */
public final class ProjectJavaFiles {
    private ProjectJavaFiles() {
    }

    public static List<PsiJavaFile> of(Project project) {
        Set<PsiJavaFile> files = new LinkedHashSet<>();
        PsiManager psiManager = PsiManager.getInstance(project);
        for (VirtualFile root : ProjectRootManager.getInstance(project).getContentSourceRoots()) {
            VfsUtilCore.iterateChildrenRecursively(root, null, file -> {
                if (!file.isDirectory() && "java".equals(file.getExtension()) && psiManager.findFile(file) instanceof PsiJavaFile javaFile) {
                    files.add(javaFile);
                }
                return true;
            });
        }
        return new ArrayList<>(files);
    }
}
