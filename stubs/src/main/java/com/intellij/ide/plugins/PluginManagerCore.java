/*
 * Holds plugin-manager constants and helpers: a cached build-number lookup with since/until
 * compatibility checks against it, writing and parsing of plugin ID lists, and a lookup of plugins
 * by ID.
 */
package com.intellij.ide.plugins;

import com.intellij.core.CoreBundle;
import com.intellij.openapi.application.impl.ApplicationInfoImpl;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.util.BuildNumber;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.NioFiles;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the IntelliJ IDE's PluginManagerCore: kotlin-compiler's copy (rewritten in Java
 * with the same steps) plus getPlugin, which finds a plugin among those whose META-INF/plugin.xml
 * is on the class path (the stand-in IDE runs its plugin from there).
 */
public final class PluginManagerCore {
    public static final PluginManagerCore INSTANCE = new PluginManagerCore();
    public static final PluginId CORE_ID = PluginId.getId("com.intellij");
    public static final PluginId JAVA_PLUGIN_ID = PluginId.getId("com.intellij.java");
    public static final PluginId JAVA_MODULE_ID = PluginId.getId("com.intellij.modules.java");
    public static final PluginId ALL_MODULES_MARKER = PluginId.getId("com.intellij.modules.all");
    public static final PluginId SPECIAL_IDEA_PLUGIN_ID = PluginId.getId("IDEA CORE");
    public static final PluginId ULTIMATE_PLUGIN_ID = PluginId.getId("com.intellij.modules.ultimate");
    public static volatile boolean isIgnoreCompatibility = Boolean.getBoolean("idea.ignore.plugin.compatibility");
    public static volatile boolean isUnitTestMode = Boolean.getBoolean("idea.is.unit.test");
    private static BuildNumber ourBuildNumber;
    /**
     * Filled once on the first lookup and then kept, so descriptors put on the class path
     * afterwards are never found. An IOException or URISyntaxException during the scan keeps
     * whatever plugins were read before it.
     */
    private static List<IdeaPluginDescriptorImpl> classPathPlugins;

    private PluginManagerCore() {
    }

    /**
     * The IDE looks the ID up among the plugins it has loaded, whereas here only descriptors
     * reachable as META-INF/plugin.xml through this class's class loader are searched.
     */
    public static @Nullable IdeaPluginDescriptor getPlugin(@Nullable PluginId id) {
        for (IdeaPluginDescriptorImpl plugin : getClassPathPlugins()) {
            if (plugin.getPluginId().equals(id)) {
                return plugin;
            }
        }
        return null;
    }

    private static synchronized List<IdeaPluginDescriptorImpl> getClassPathPlugins() {
        if (classPathPlugins == null) {
            List<IdeaPluginDescriptorImpl> plugins = new ArrayList<>();
            try {
                Enumeration<URL> urls = PluginManagerCore.class.getClassLoader().getResources("META-INF/plugin.xml");
                while (urls.hasMoreElements()) {
                    URL url = urls.nextElement();
                    DescriptorListLoadingContext context = new DescriptorListLoadingContext();
                    IdeaPluginDescriptorImpl plugin;
                    if ("jar".equals(url.getProtocol())) {
                        // For a URL such as jar:file:/p/a.jar!/META-INF/plugin.xml, getPath gives
                        // file:/p/a.jar!/META-INF/plugin.xml, and the text before "!/" is the
                        // jar's own file URL.
                        String jar = url.getPath().substring(0, url.getPath().indexOf("!/"));
                        plugin = PluginDescriptorLoader.loadDescriptorFromJar(Path.of(new URL(jar).toURI()), context,
                                new NonShareableJavaZipFilePool(), PluginXmlPathResolver.DEFAULT_PATH_RESOLVER, "META-INF/plugin.xml",
                                false, false, false, null);
                    } else {
                        // For file:/p/classes/META-INF/plugin.xml, the two getParent calls give
                        // /p/classes, the root against which the descriptor path is resolved
                        // again.
                        plugin = PluginDescriptorLoader.loadDescriptorFromDir(Path.of(url.toURI()).getParent().getParent(), context,
                                new NonShareableJavaZipFilePool(), PluginXmlPathResolver.DEFAULT_PATH_RESOLVER, "META-INF/plugin.xml",
                                false, false, false, null);
                    }
                    if (plugin != null) {
                        plugins.add(plugin);
                    }
                }
            } catch (IOException | URISyntaxException e) {
                getLogger().warn("Cannot read the plugins on the class path", e);
            }
            classPathPlugins = plugins;
        }
        return classPathPlugins;
    }

    public static BuildNumber getBuildNumber() {
        BuildNumber result = ourBuildNumber;
        if (result == null) {
            result = BuildNumber.fromPluginCompatibleBuild();
            if (getLogger().isDebugEnabled()) {
                getLogger().debug("getBuildNumber: fromPluginsCompatibleBuild=" + (result != null ? result.asString() : "null"));
            }
            if (result == null) {
                if (isUnitTestMode) {
                    result = BuildNumber.currentVersion();
                } else {
                    try {
                        result = ApplicationInfoImpl.getShadowInstance().getApiVersionAsNumber();
                    } catch (RuntimeException e) {
                        result = BuildNumber.currentVersion();
                    }
                }
            }
            ourBuildNumber = result;
        }
        return result;
    }

    public IdeaPluginOsRequirement getIncompatibleOs(@NotNull IdeaPluginDescriptor descriptor) {
        for (IdeaPluginDependency dependency : descriptor.getDependencies()) {
            IdeaPluginOsRequirement os = IdeaPluginOsRequirement.Companion.fromModuleId(dependency.getPluginId());
            if (os != null && !os.isHostOs()) {
                return os;
            }
        }
        return null;
    }

    public static PluginLoadingError checkBuildNumberCompatibility(@NotNull IdeaPluginDescriptor descriptor, @NotNull BuildNumber ideBuildNumber) {
        IdeaPluginOsRequirement os = INSTANCE.getIncompatibleOs(descriptor);
        if (os != null) {
            return new PluginLoadingError(descriptor,
                    message("plugin.loading.error.long.incompatible.with.platform", descriptor.getName(), descriptor.getVersion(), os, SystemInfo.getOsName()),
                    message("plugin.loading.error.short.incompatible.with.platform", os));
        }
        if (isIgnoreCompatibility) {
            return null;
        }
        try {
            String sinceBuild = descriptor.getSinceBuild();
            if (sinceBuild != null) {
                BuildNumber since = BuildNumber.fromString(sinceBuild, descriptor.getName(), null);
                if (since != null && since.compareTo(ideBuildNumber) > 0) {
                    return new PluginLoadingError(descriptor,
                            message("plugin.loading.error.long.incompatible.since.build", descriptor.getName(), descriptor.getVersion(), sinceBuild, ideBuildNumber),
                            message("plugin.loading.error.short.incompatible.since.build", sinceBuild));
                }
            }
            String untilBuild = descriptor.getUntilBuild();
            if (untilBuild != null) {
                BuildNumber until = BuildNumber.fromString(untilBuild, descriptor.getName(), null);
                if (until != null && until.compareTo(ideBuildNumber) < 0) {
                    return new PluginLoadingError(descriptor,
                            message("plugin.loading.error.long.incompatible.until.build", descriptor.getName(), descriptor.getVersion(), untilBuild, ideBuildNumber),
                            message("plugin.loading.error.short.incompatible.until.build", untilBuild));
                }
            }
            return null;
        } catch (Exception e) {
            getLogger().error(e);
            return new PluginLoadingError(descriptor,
                    message("plugin.loading.error.long.failed.to.load.requirements.for.ide.version", descriptor.getName()),
                    message("plugin.loading.error.short.failed.to.load.requirements.for.ide.version"));
        }
    }

    public boolean tryWritePluginIdsToFile(@NotNull Path path, @NotNull Set<PluginId> pluginIds, @NotNull Logger logger, OpenOption... openOptions) {
        try {
            writePluginIdsToFile(path, pluginIds.stream().map(PluginId::getIdString).collect(Collectors.toList()), openOptions);
            return true;
        } catch (IOException e) {
            logger.warn("Unable to write plugin ID list to " + path, e);
            return false;
        }
    }

    public static boolean tryWritePluginIdsToFile$default(PluginManagerCore manager, Path path, Set<PluginId> pluginIds, Logger logger,
                                                          OpenOption[] openOptions, int mask, Object marker) {
        return manager.tryWritePluginIdsToFile(path, pluginIds, logger, (mask & 8) != 0 ? new OpenOption[0] : openOptions);
    }

    public void writePluginIdsToFile(@NotNull Path path, @NotNull Sequence<PluginId> pluginIds, OpenOption... openOptions) throws IOException {
        List<String> ids = new ArrayList<>();
        for (PluginId id : SequencesKt.asIterable(pluginIds)) {
            ids.add(id.getIdString());
        }
        writePluginIdsToFile(path, ids, openOptions);
    }

    public synchronized void writePluginIdsToFile(@NotNull Path path, @NotNull Collection<String> pluginIds, OpenOption... openOptions) throws IOException {
        NioFiles.createDirectories(path.getParent());
        Files.write(path, new TreeSet<>(pluginIds), openOptions);
    }

    public static @NotNull Set<PluginId> toPluginIds(@NotNull Collection<String> pluginIdStrings) {
        Set<PluginId> ids = new LinkedHashSet<>();
        for (String id : pluginIdStrings) {
            if (!id.trim().isEmpty()) {
                ids.add(PluginId.getId(id.trim()));
            }
        }
        return Collections.unmodifiableSet(ids);
    }

    public static @NotNull Logger getLogger() {
        return Logger.getInstance("#com.intellij.ide.plugins.PluginManager");
    }

    private static Supplier<String> message(String key, Object... params) {
        return () -> CoreBundle.message(key, params);
    }
}
