package com.intellij.openapi.util;

import com.intellij.util.ui.EmptyIcon;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Stand-in for the IntelliJ IDE's IconLoader: loads an icon resource by path from the class path.
 * Raster images are loaded as they are; SVG and missing resources become blank icons of the
 * declared (or default 16x16) size. One icon per path.
 */
public final class IconLoader {
    private static final Map<String, Icon> ICONS = new ConcurrentHashMap<>();
    private static final Pattern SIZE = Pattern.compile("<svg[^>]*?\\bwidth=\"(\\d+)[^>]*?\\bheight=\"(\\d+)");

    private IconLoader() {
    }

    public static Icon getIcon(String path) {
        return getIcon(path, IconLoader.class);
    }

    public static Icon getIcon(String path, Class<?> aClass) {
        return ICONS.computeIfAbsent(path, p -> load(aClass.getResource(p)));
    }

    private static Icon load(URL url) {
        if (url == null) {
            return EmptyIcon.create(16);
        }
        if (!url.getPath().endsWith(".svg")) {
            return new ImageIcon(url);
        }
        try (InputStream in = url.openStream()) {
            Matcher m = SIZE.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return m.find() ? EmptyIcon.create(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))) : EmptyIcon.create(16);
        } catch (IOException e) {
            return EmptyIcon.create(16);
        }
    }
}
