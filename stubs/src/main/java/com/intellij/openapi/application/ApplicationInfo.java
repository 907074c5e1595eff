package com.intellij.openapi.application;

import com.intellij.openapi.extensions.PluginId;

/**
 * Stand-in for the IntelliJ IDE's ApplicationInfo: kotlin-compiler's copy plus getInstance and the
 * name and version of the stand-in IDE. kotlin-compiler registers ApplicationInfoImpl as the
 * service, which cannot load without the IDE's ApplicationInfo.xml, so getInstance answers for the
 * stand-in itself.
 */
public abstract class ApplicationInfo {
    private static final ApplicationInfo STAND_IN = new ApplicationInfo() {
        @Override
        public boolean isEssentialPlugin(PluginId pluginId) {
            return false;
        }
    };

    public abstract boolean isEssentialPlugin(PluginId pluginId);

    public static ApplicationInfo getInstance() {
        return STAND_IN;
    }

    public String getVersionName() {
        return "IntelliJ IDEA";
    }

    public String getFullVersion() {
        return "2024.3";
    }

    public String getFullApplicationName() {
        return getVersionName() + " " + getFullVersion();
    }
}
