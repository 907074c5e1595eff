package com.sydetix.plugins.xquality.data;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;

/**
 * Where generated code of each layer goes: a module and a package per layer. Until the user sets
 * them (seted), every layer is in the module of the chosen directory, in a sub-package of the base
 * package.
 */
public class CodeLocationConfig {
    private final Project project;
    /** The module of the directory the generation was started from. */
    public Module currentModule;
    public Module controllerModule;
    public Module serviceModule;
    public Module iServiceModule;
    public Module mapperModule;
    public Module mapperXMLModule;
    public Module daoModule;
    public Module entityModule;
    public String controllerPackage;
    public String servicePackage;
    public String iServicePackage;
    public String mapperPackage;
    /** Folder of the mapper XML files under the resources root, dot-separated. */
    public String mapperXMLPackage;
    public String daoPackage;
    public String entityPackage;
    /** True once the user has set the locations. */
    public boolean seted;

    public CodeLocationConfig(Project project, PsiDirectory directory, String basePackage) {
        this.project = project;
        currentModule = ModuleUtilCore.findModuleForFile(directory.getVirtualFile(), project);
        controllerModule = serviceModule = iServiceModule = mapperModule = mapperXMLModule = daoModule = entityModule = currentModule;
        controllerPackage = basePackage + ".controller";
        servicePackage = basePackage + ".service.impl";
        iServicePackage = basePackage + ".service";
        mapperPackage = basePackage + ".mapper";
        mapperXMLPackage = "mapper";
        daoPackage = basePackage + ".dao";
        entityPackage = basePackage + ".entity";
    }

    public Project getProject() {
        return project;
    }

    /**
     * The file of a Java type: the java source root of the type's layer module, then the package
     * folders. type is controller, service, iService, mapper, dao or entity.
     */
    public String getPathOfType(String type, String packageName, String typeName) {
        Module module = switch (type) {
            case "service" -> serviceModule;
            case "iService" -> iServiceModule;
            case "mapper" -> mapperModule;
            case "dao" -> daoModule;
            case "entity" -> entityModule;
            default -> controllerModule;
        };
        return sourceRoot(module, false) + "/" + packageName.replace('.', '/') + "/" + typeName + ".java";
    }

    public String getMapperXMLDir() {
        return sourceRoot(mapperXMLModule, true) + "/" + mapperXMLPackage.replace('.', '/');
    }

    /**
     * The module's first (non-test) resources root or java root; the project's Maven layout when
     * there is none.
     */
    private String sourceRoot(Module module, boolean resources) {
        if (module != null) {
            for (VirtualFile root : ModuleRootManager.getInstance(module).getSourceRoots(false)) {
                if (root.getPath().endsWith("resources") == resources) {
                    return root.getPath();
                }
            }
        }
        return project.getBasePath() + (resources ? "/src/main/resources" : "/src/main/java");
    }
}
