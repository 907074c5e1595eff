/*
 * Reads a module's layout and dependencies straight from the files on disk on every call, where
 * the IDE answers from the project model it imported; the module folder is the only content root.
 */
package com.intellij.openapi.roots;

import com.intellij.openapi.fileEditor.impl.LoadTextUtil;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.vfs.VirtualFile;
import org.apache.maven.model.Dependency;
import org.apache.maven.model.Model;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the IntelliJ IDE's ModuleRootManager: a module's folder, its source roots (the Maven/Gradle
 * layout, else its src folder) and its dependencies as its pom.xml or Gradle build file declares them.
 */
public final class ModuleRootManager {
    private static final String[] MAIN_ROOTS = {"src/main/java", "src/main/resources"};
    private static final String[] TEST_ROOTS = {"src/test/java", "src/test/resources"};
    private static final Pattern GRADLE_DEPENDENCY =
            Pattern.compile("(\\w+)\\s*\\(?\\s*(?:project\\s*\\(\\s*['\"]:?([^'\"]+)['\"]|['\"]([^'\"\\s]+:[^'\"\\s]+)['\"])");
    private final Module module;
    private final VirtualFile dir;
    private final boolean buildModule;

    public ModuleRootManager(Module module, VirtualFile dir, boolean buildModule) {
        this.module = module;
        this.dir = dir;
        this.buildModule = buildModule;
    }

    public static ModuleRootManager getInstance(Module module) {
        return module.getService(ModuleRootManager.class);
    }

    public VirtualFile[] getContentRoots() {
        return new VirtualFile[] {dir};
    }

    public VirtualFile[] getSourceRoots(boolean includingTests) {
        VirtualFile src = dir.findChild("src");
        List<VirtualFile> roots = new ArrayList<>();
        if (src != null && (src.findChild("main") != null || src.findChild("test") != null)) {
            addExisting(roots, MAIN_ROOTS);
            if (includingTests) {
                addExisting(roots, TEST_ROOTS);
            }
        } else if (src != null) {
            roots.add(src);
        } else if (!buildModule) {
            roots.add(dir);
        }
        return roots.toArray(VirtualFile.EMPTY_ARRAY);
    }

    private void addExisting(List<VirtualFile> roots, String[] paths) {
        for (String path : paths) {
            VirtualFile root = dir.findFileByRelativePath(path);
            if (root != null && root.isDirectory()) {
                roots.add(root);
            }
        }
    }

    public OrderEnumerator orderEntries() {
        return new OrderEnumerator(module);
    }

    /**
     * Each entry carries only a presentable name; unlike the IDE, no entry stands for the module's
     * own sources or its JDK, and library dependencies are not followed transitively.
     */
    void collectOrderEntries(boolean recursive, boolean compileOnly, Set<Module> seen, List<OrderEntry> entries) {
        if (!seen.add(module)) {
            return;
        }
        for (String[] dependency : dependencies()) {
            if (compileOnly && dependency[1].contains("runtime")) {
                continue;
            }
            Module target = findModule(dependency[2]);
            String name = target != null ? target.getName() : dependency[0];
            if (entries.stream().noneMatch(entry -> entry.getPresentableName().equals(name))) {
                entries.add(() -> name);
            }
            if (target != null && recursive) {
                getInstance(target).collectOrderEntries(true, compileOnly, seen, entries);
            }
        }
    }

    private Module findModule(String artifactId) {
        for (Module candidate : ModuleManager.getInstance(module.getProject()).getSortedModules()) {
            if (candidate != module && getInstance(candidate).artifactId().equals(artifactId)) {
                return candidate;
            }
        }
        return null;
    }

    private String artifactId() {
        Model model = readPom(new File(dir.getPath(), "pom.xml"));
        return model != null && model.getArtifactId() != null ? model.getArtifactId() : dir.getName();
    }

    /** Each dependency as {presentable name, scope or configuration, artifact id or Gradle project name}. */
    private List<String[]> dependencies() {
        List<String[]> dependencies = new ArrayList<>();
        File pom = new File(dir.getPath(), "pom.xml");
        // The pom is read without interpolation, so a version written as a property keeps its
        // placeholder text, and only one parent level is merged.
        Model model = readPom(pom);
        if (model != null) {
            List<Dependency> declared = new ArrayList<>(model.getDependencies());
            // dependencies listed in a parent pom of the project are inherited
            if (model.getParent() != null) {
                String relative = model.getParent().getRelativePath();
                File parentPom = new File(pom.getParentFile(), relative == null || relative.isEmpty() ? "../pom.xml" : relative);
                Model parent = readPom(parentPom.isDirectory() ? new File(parentPom, "pom.xml") : parentPom);
                if (parent != null) {
                    declared.addAll(parent.getDependencies());
                }
            }
            for (Dependency d : declared) {
                String coordinates = d.getGroupId() + ":" + d.getArtifactId() + (d.getVersion() != null ? ":" + d.getVersion() : "");
                dependencies.add(new String[] {"Maven: " + coordinates, String.valueOf(d.getScope()), d.getArtifactId()});
            }
            return dependencies;
        }
        for (String buildFile : new String[] {"build.gradle", "build.gradle.kts"}) {
            VirtualFile file = dir.findChild(buildFile);
            if (file != null) {
                Matcher m = GRADLE_DEPENDENCY.matcher(LoadTextUtil.loadText(file));
                while (m.find()) {
                    if (m.group(2) != null) {
                        String path = m.group(2);
                        dependencies.add(new String[] {path, m.group(1), path.substring(path.lastIndexOf(':') + 1)});
                    } else {
                        dependencies.add(new String[] {"Gradle: " + m.group(3), m.group(1), m.group(3).split(":")[1]});
                    }
                }
            }
        }
        return dependencies;
    }

    private static Model readPom(File pom) {
        if (!pom.isFile()) {
            return null;
        }
        try (Reader reader = new FileReader(pom)) {
            return new MavenXpp3Reader().read(reader);
        } catch (Exception e) {
            return null;
        }
    }
}
