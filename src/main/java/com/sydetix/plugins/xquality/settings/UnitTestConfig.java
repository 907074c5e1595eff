package com.sydetix.plugins.xquality.settings;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Settings of one unit test generation run, and where its files go in the module.
 */
public class UnitTestConfig {
    /** Work folder in the module for error reports and compiled tests; CodeUtils.updateGitignore ignores it. */
    public static final String WORK_DIR = ".xquality-ut";
    /** Build output folders of Maven and Gradle, put on the class path when present. */
    private static final String[] OUTPUT_DIRS = {"target/classes", "target/test-classes", "build/classes/java/main", "build/classes/java/test"};

    public Project project;
    /** The module's root folder (the project's when there is no module). */
    public String basePath;
    /** Source root the generated tests are written to. */
    public Path testOutput;
    /** Folder of the compile and run error reports. */
    public Path errorOutput;
    /** Folder the tests are compiled into. */
    public Path classOutput;
    /** The module's main sources, compiled on demand with the tests. */
    public Path sourcePath;
    /** JUnit and the module's build output. */
    public String classPath;
    /** Rounds of ask, compile and run per method. */
    public int maxRounds = 3;
    /** Threads per method when enableMultithreading is on. */
    public int testNumber = 1;
    /** Methods generated at the same time. */
    public int methodThreads = 4;
    public boolean stopWhenSuccess = true;
    public boolean enableMultithreading = false;
    /** Only compile the tests, do not run them. */
    public boolean noExecution = false;

    public void init(Project project, Module module) {
        this.project = project;
        VirtualFile[] roots = module == null ? VirtualFile.EMPTY_ARRAY : ModuleRootManager.getInstance(module).getContentRoots();
        basePath = roots.length > 0 ? roots[0].getPath() : project.getBasePath();
        Path base = Paths.get(basePath);
        testOutput = base.resolve("src/test/java");
        sourcePath = base.resolve("src/main/java");
        errorOutput = base.resolve(WORK_DIR).resolve("errors");
        classOutput = base.resolve(WORK_DIR).resolve("classes");
        StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
        for (String dir : OUTPUT_DIRS) {
            if (Files.isDirectory(base.resolve(dir))) {
                cp.append(File.pathSeparator).append(base.resolve(dir));
            }
        }
        classPath = cp.toString();
    }
}
