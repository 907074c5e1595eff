package com.intellij.openapi.module.impl;

import com.intellij.mock.MockComponentManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;

/**
 * Stand-in for the IntelliJ IDE's ModuleImpl: one module of the project, a Maven/Gradle module folder
 * (or the project folder when it has no build file), named after the folder, with its ModuleRootManager.
 */
public final class ModuleImpl extends MockComponentManager implements Module {
    private final Project project;
    private final String name;

    public ModuleImpl(Project project, VirtualFile dir, boolean buildModule) {
        super(((MockComponentManager) project).getPicoContainer(), project);
        this.project = project;
        this.name = dir.getName();
        registerService(ModuleRootManager.class, new ModuleRootManager(this, dir, buildModule));
    }

    @Override
    public Project getProject() {
        return project;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public GlobalSearchScope getModuleScope() {
        return new GlobalSearchScope(project) {
            @Override
            public boolean contains(VirtualFile file) {
                return ModuleImpl.this.equals(ModuleUtilCore.findModuleForFile(file, project));
            }

            @Override
            public boolean isSearchInModuleContent(Module module) {
                return ModuleImpl.this.equals(module);
            }

            @Override
            public boolean isSearchInLibraries() {
                return false;
            }
        };
    }

    // The wider scopes take in the other modules and the libraries, i.e. all the project sees.
    @Override
    public GlobalSearchScope getModuleWithLibrariesScope() {
        return GlobalSearchScope.allScope(project);
    }

    @Override
    public GlobalSearchScope getModuleWithDependenciesScope() {
        return GlobalSearchScope.allScope(project);
    }

    /**
     * This stub ignores includeTests, so test sources stay in the scope even when it is false,
     * unlike the IDE, which then leaves them out.
     */
    @Override
    public GlobalSearchScope getModuleWithDependenciesAndLibrariesScope(boolean includeTests) {
        return GlobalSearchScope.allScope(project);
    }

    @Override
    public GlobalSearchScope getModuleWithDependentsScope() {
        return GlobalSearchScope.allScope(project);
    }

    @Override
    public GlobalSearchScope getModuleTestsWithDependentsScope() {
        return GlobalSearchScope.allScope(project);
    }

    @Override
    public GlobalSearchScope getModuleRuntimeScope(boolean includeTests) {
        return GlobalSearchScope.allScope(project);
    }

    @Override
    public String toString() {
        return "Module: '" + name + "'";
    }
}
