/*
 * Reads a plugin's descriptor XML from a jar or a directory into an IdeaPluginDescriptorImpl.
 * Before the main descriptor is initialised from its raw form, each content module gets its own
 * sub-descriptor, taken from inline XML, from a jar under lib/modules, or from the path resolver.
 */
package com.intellij.ide.plugins;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.BuildNumber;
import com.intellij.util.lang.ZipFilePool;
import com.intellij.util.xml.dom.StaxFactory;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.stream.XMLStreamException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the IntelliJ IDE's PluginDescriptorLoader: kotlin-compiler's copy (rewritten in
 * Java with the same steps) plus loadDescriptorFromArtifact, which reads the descriptor of a
 * plugin jar, or of a plugin zip (the jars in its lib/ folder, after unpacking it).
 */
public final class PluginDescriptorLoader {
    private PluginDescriptorLoader() {
    }

    private static Logger getLOG() {
        return PluginManagerCore.getLogger();
    }

    /**
     * The buildNumber argument is never read here. The IDE's version uses it as the product build
     * against which the descriptor is read.
     */
    public static @Nullable IdeaPluginDescriptorImpl loadDescriptorFromArtifact(@NotNull Path file, @Nullable BuildNumber buildNumber) throws IOException {
        DescriptorListLoadingContext context = new DescriptorListLoadingContext();
        if (!file.getFileName().toString().endsWith(".zip")) {
            return loadDescriptorFromJar(file, context, new NonShareableJavaZipFilePool(), PluginXmlPathResolver.DEFAULT_PATH_RESOLVER,
                    "META-INF/plugin.xml", false, false, false, null);
        }
        Path dir = Files.createTempDirectory("plugin");
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(file))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                Path target = dir.resolve(entry.getName()).normalize();
                if (!target.startsWith(dir)) {
                    throw new IOException("bad entry " + entry.getName() + " in " + file);
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(zip, target);
                }
            }
        }
        try (Stream<Path> plugins = Files.list(dir)) {
            for (Path pluginDir : (Iterable<Path>) plugins::iterator) {
                try (Stream<Path> jars = Files.list(pluginDir.resolve("lib"))) {
                    for (Path jar : (Iterable<Path>) jars::iterator) {
                        IdeaPluginDescriptorImpl descriptor = loadDescriptorFromJar(jar, context, new NonShareableJavaZipFilePool(),
                                PluginXmlPathResolver.DEFAULT_PATH_RESOLVER, "META-INF/plugin.xml", false, false, false, pluginDir);
                        if (descriptor != null) {
                            return descriptor;
                        }
                    }
                }
            }
        }
        return null;
    }

    public static IdeaPluginDescriptorImpl loadForCoreEnv(@NotNull Path pluginRoot, @NotNull String fileName) {
        DescriptorListLoadingContext context = new DescriptorListLoadingContext();
        String descriptorRelativePath = "META-INF/" + fileName;
        if (Files.isDirectory(pluginRoot)) {
            return loadDescriptorFromDir(pluginRoot, context, new NonShareableJavaZipFilePool(), PluginXmlPathResolver.DEFAULT_PATH_RESOLVER,
                    descriptorRelativePath, true, true, false, null);
        }
        return loadDescriptorFromJar(pluginRoot, context, new NonShareableJavaZipFilePool(), PluginXmlPathResolver.DEFAULT_PATH_RESOLVER,
                descriptorRelativePath, true, true, false, null);
    }

    public static IdeaPluginDescriptorImpl loadDescriptorFromDir(@NotNull Path dir, @NotNull DescriptorListLoadingContext context,
                                                                 @NotNull ZipFilePool pool, @NotNull PathResolver pathResolver,
                                                                 @NotNull String descriptorRelativePath, boolean isBundled,
                                                                 boolean isEssential, boolean useCoreClassLoader, Path pluginDir) {
        try {
            DataLoader dataLoader = new LocalFsDataLoader(dir);
            try (InputStream input = Files.newInputStream(dir.resolve(descriptorRelativePath))) {
                IdeaPluginDescriptorImpl descriptor = loadDescriptorFromStream(input, context, pathResolver, dataLoader, dir, pluginDir,
                        isBundled, useCoreClassLoader, descriptorRelativePath, pool);
                descriptor.jarFiles = Collections.singletonList(dir);
                return descriptor;
            }
        } catch (NoSuchFileException e) {
            return null;
        } catch (Throwable e) {
            if (isEssential) {
                throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
            }
            getLOG().warn("Cannot load " + dir.resolve(descriptorRelativePath), e);
            return null;
        }
    }

    public static IdeaPluginDescriptorImpl loadDescriptorFromDir$default(Path dir, DescriptorListLoadingContext context, ZipFilePool pool,
                                                                         PathResolver pathResolver, String descriptorRelativePath,
                                                                         boolean isBundled, boolean isEssential, boolean useCoreClassLoader,
                                                                         Path pluginDir, int mask, Object marker) {
        return loadDescriptorFromDir(dir, context, pool, pathResolver, (mask & 16) != 0 ? "META-INF/plugin.xml" : descriptorRelativePath,
                isBundled, (mask & 64) == 0 && isEssential, (mask & 128) == 0 && useCoreClassLoader, (mask & 256) != 0 ? null : pluginDir);
    }

    public static IdeaPluginDescriptorImpl loadDescriptorFromJar(@NotNull Path file, @NotNull DescriptorListLoadingContext context,
                                                                 @NotNull ZipFilePool pool, @NotNull PathResolver pathResolver,
                                                                 @NotNull String descriptorRelativePath, boolean isBundled,
                                                                 boolean isEssential, boolean useCoreClassLoader, Path pluginDir) {
        Closeable closeable = null;
        try {
            ZipFilePool.EntryResolver resolver = pool.load(file);
            closeable = resolver instanceof Closeable ? (Closeable) resolver : null;
            ImmutableZipFileDataLoader dataLoader = new ImmutableZipFileDataLoader(resolver, file);
            InputStream input = dataLoader.load(descriptorRelativePath, true);
            if (input == null) {
                return null;
            }
            IdeaPluginDescriptorImpl descriptor = loadDescriptorFromStream(input, context, pathResolver, dataLoader, file, pluginDir,
                    isBundled, useCoreClassLoader, descriptorRelativePath, pool);
            descriptor.jarFiles = Collections.singletonList(descriptor.getPluginPath());
            return descriptor;
        } catch (Throwable e) {
            if (isEssential) {
                throw e instanceof XMLStreamException ? new RuntimeException("Cannot read " + file, e)
                        : e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
            }
            context.reportCannotLoad$intellij_platform_core_impl(file, e);
            return null;
        } finally {
            close(closeable);
        }
    }

    public static IdeaPluginDescriptorImpl loadDescriptorFromJar$default(Path file, DescriptorListLoadingContext context, ZipFilePool pool,
                                                                         PathResolver pathResolver, String descriptorRelativePath,
                                                                         boolean isBundled, boolean isEssential, boolean useCoreClassLoader,
                                                                         Path pluginDir, int mask, Object marker) {
        return loadDescriptorFromJar(file, context, pool, pathResolver, (mask & 16) != 0 ? "META-INF/plugin.xml" : descriptorRelativePath,
                (mask & 32) == 0 && isBundled, (mask & 64) == 0 && isEssential, (mask & 128) == 0 && useCoreClassLoader,
                (mask & 256) != 0 ? null : pluginDir);
    }

    private static IdeaPluginDescriptorImpl loadDescriptorFromStream(InputStream input, DescriptorListLoadingContext context,
                                                                     PathResolver pathResolver, DataLoader dataLoader, Path file,
                                                                     Path pluginDir, boolean isBundled, boolean useCoreClassLoader,
                                                                     String descriptorRelativePath, ZipFilePool pool) {
        RawPluginDescriptor raw = XmlReader.readModuleDescriptor(input, context, pathResolver, dataLoader, null, null, file.toString());
        Path path = pluginDir == null ? file : pluginDir;
        IdeaPluginDescriptorImpl descriptor = new IdeaPluginDescriptorImpl(raw, path, isBundled, null, null, null, useCoreClassLoader, true);
        if (context.debugData != null) {
            context.debugData.recordDescriptorPath$intellij_platform_core_impl(descriptor, raw, descriptorRelativePath);
        }
        initMainDescriptorByRaw(descriptor, raw, pathResolver, context, dataLoader, path, pool);
        return descriptor;
    }

    public static void initMainDescriptorByRaw(@NotNull IdeaPluginDescriptorImpl descriptor, @NotNull RawPluginDescriptor raw,
                                               @NotNull PathResolver pathResolver, @NotNull DescriptorListLoadingContext context,
                                               @NotNull DataLoader dataLoader, @NotNull Path pluginDir, @NotNull ZipFilePool pool) {
        Path libModules = Files.isDirectory(pluginDir.resolve("lib/modules")) ? pluginDir.resolve("lib/modules") : null;
        for (PluginContentDescriptor.ModuleItem module : descriptor.content.modules) {
            String subDescriptorFile = module.configFile != null ? module.configFile : module.name + ".xml";
            if (module.descriptorContent == null) {
                Path jar = libModules == null ? null : libModules.resolve(module.name + ".jar");
                if (jar != null && Files.exists(jar)) {
                    RawPluginDescriptor subRaw = loadModuleFromSeparateJar(pool, jar, subDescriptorFile, context, dataLoader);
                    IdeaPluginDescriptorImpl sub = descriptor.createSub$intellij_platform_core_impl(subRaw, subDescriptorFile, context, module);
                    sub.jarFiles = Collections.singletonList(jar);
                    module.descriptor = sub;
                } else {
                    RawPluginDescriptor subRaw = pathResolver.resolveModuleFile(context, dataLoader, subDescriptorFile, null);
                    IdeaPluginDescriptorImpl sub = descriptor.createSub$intellij_platform_core_impl(subRaw, subDescriptorFile, context, module);
                    module.descriptor = sub;
                    List<Path> roots = pathResolver.resolveCustomModuleClassesRoots(module.name);
                    if (!roots.isEmpty()) {
                        sub.jarFiles = roots;
                    }
                }
            } else {
                RawPluginDescriptor subRaw = XmlReader.readModuleDescriptor(StaxFactory.createXmlStreamReader(module.descriptorContent),
                        context, dataLoader, null, null, null);
                IdeaPluginDescriptorImpl sub = descriptor.createSub$intellij_platform_core_impl(subRaw, subDescriptorFile, context, module);
                if (packageOf(subRaw) == null || subRaw.isSeparateJar) {
                    sub.jarFiles = Collections.singletonList(pluginDir.resolve("lib/modules/" + module.name + ".jar"));
                }
                module.descriptor = sub;
            }
        }
        descriptor.initByRawDescriptor$intellij_platform_core_impl(raw, context, pathResolver, dataLoader);
    }

    /** The descriptor's "package" field, which Java source cannot name. */
    private static String packageOf(RawPluginDescriptor raw) {
        try {
            return (String) RawPluginDescriptor.class.getField("package").get(raw);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static RawPluginDescriptor loadModuleFromSeparateJar(ZipFilePool pool, Path jar, String subDescriptorFile,
                                                                 DescriptorListLoadingContext context, DataLoader dataLoader) {
        ZipFilePool.EntryResolver resolver = null;
        try {
            resolver = pool.load(jar);
            InputStream input = resolver.loadZipEntry(subDescriptorFile);
            if (input == null) {
                throw new IllegalStateException("Module descriptor " + subDescriptorFile + " not found in " + jar);
            }
            return XmlReader.readModuleDescriptor(StaxFactory.createXmlStreamReader(input, jar.toString()), context, dataLoader,
                    null, null, null);
        } catch (XMLStreamException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            close(resolver instanceof Closeable ? (Closeable) resolver : null);
        }
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                getLOG().warn(e);
            }
        }
    }
}
