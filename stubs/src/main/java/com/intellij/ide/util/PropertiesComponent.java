/*
 * The application-wide instance reads its file once, when it is created (starting empty if the
 * file is absent), and every setValue rewrites the whole file.
 */
package com.intellij.ide.util;

import com.intellij.openapi.application.PathManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import standin.Services;

/**
 * Stand-in for the IntelliJ IDE's PropertiesComponent: kotlin-compiler's copy plus
 * setValue(name, value) and an application-wide instance that keeps the values in
 * options/properties.xml of the config folder, written at each change.
 */
public abstract class PropertiesComponent {
    public abstract @Nullable String getValue(@NotNull String name);

    /** Sets the value, or unsets it when value is null. */
    public abstract void setValue(@NotNull String name, @Nullable String value);

    /** Unsets the value when it equals the default one. */
    public abstract void setValue(@NotNull String name, boolean value, boolean defaultValue);

    public static PropertiesComponent getInstance() {
        return Services.app(PropertiesComponent.class, FileProperties::new);
    }

    public final boolean getBoolean(@NotNull String name, boolean defaultValue) {
        String value = getValue(name);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    private static final class FileProperties extends PropertiesComponent {
        private final Path file = Path.of(PathManager.getConfigPath(), "options", "properties.xml");
        private final Properties values = new Properties();

        FileProperties() {
            if (Files.exists(file)) {
                try (InputStream in = Files.newInputStream(file)) {
                    values.loadFromXML(in);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }

        @Override
        public String getValue(@NotNull String name) {
            return values.getProperty(name);
        }

        @Override
        public synchronized void setValue(@NotNull String name, String value) {
            if (value == null) {
                values.remove(name);
            } else {
                values.setProperty(name, value);
            }
            try {
                Files.createDirectories(file.getParent());
                try (OutputStream out = Files.newOutputStream(file)) {
                    values.storeToXML(out, null);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public void setValue(@NotNull String name, boolean value, boolean defaultValue) {
            setValue(name, value == defaultValue ? null : String.valueOf(value));
        }
    }
}
