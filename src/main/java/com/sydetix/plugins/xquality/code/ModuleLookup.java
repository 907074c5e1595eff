/*
 * Maps a PSI class or a virtual file to the project module that holds it, and finds a module by
 * its name suffix. Both searches walk the array from getModules in order, return the first match,
 * and return null when nothing matches.
 */
package com.sydetix.plugins.xquality.code;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;

import org.jetbrains.annotations.NotNull;

public final class ModuleLookup {
  
  public static @NotNull Module[] getModules(Project project) {
    // The order of this array decides which module wins when more than one module matches in the
    // lookups below.
    return ModuleManager.getInstance(project).getSortedModules();
  }
  
  public static Module findModuleContainingFile(Project project, VirtualFile fileToCheck) {
    Module[] modules = getModules(project);
    int count = modules.length;
    
    for(int i = 0; i < count; ++i) {
      Module module = modules[i];
      if (ModuleUtilCore.moduleContainsFile(module, fileToCheck, false)) {
        return module;
      }
    }
    
    return null;
  }
  
  private static String getModuleName(PsiClass psiClass) {
    Project project = psiClass.getProject();
    VirtualFile virtualFile = psiClass.getContainingFile().getVirtualFile();
    Module module = findModuleContainingFile(project, virtualFile);
    // Gives null rather than a name when no module holds the class's file.
    return module != null ? module.getName() : null;
  }
  
  // Returns the name of the first module whose name ends with "boot".
  private static String findBootModuleName(Project project) {
    Module[] modules = getModules(project);
    int count = modules.length;
    
    for(int i = 0; i < count; ++i) {
      Module module = modules[i];
      // The suffix test is case-sensitive: "app-boot" and "springboot" match, "Boot" alone does
      // not.
      if (module.getName().endsWith("boot")) {
        return module.getName();
      }
    }
    
    return null;
  }
  
}
