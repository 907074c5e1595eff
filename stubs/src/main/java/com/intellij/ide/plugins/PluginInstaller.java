package com.intellij.ide.plugins;

import com.intellij.openapi.application.PathManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the IntelliJ IDE's PluginInstaller: installs a downloaded plugin into the plugins
 * folder of the config folder (a zip is unpacked, a jar copied). The stand-in IDE cannot load a
 * plugin while running, so the result is always false: the plugin is there from the next start.
 */
public final class PluginInstaller {
    private PluginInstaller() {
    }

    public static boolean installAndLoadDynamicPlugin(@NotNull Path file, @NotNull IdeaPluginDescriptorImpl descriptor) throws IOException {
        Path plugins = Path.of(PathManager.getConfigPath(), "plugins");
        Files.createDirectories(plugins);
        if (!file.getFileName().toString().endsWith(".zip")) {
            Files.copy(file, plugins.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            return false;
        }
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(file))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                Path target = plugins.resolve(entry.getName()).normalize();
                if (!target.startsWith(plugins)) {
                    throw new IOException("bad entry " + entry.getName() + " in " + file);
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return false;
    }
}
