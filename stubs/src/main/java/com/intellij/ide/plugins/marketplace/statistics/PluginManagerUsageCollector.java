package com.intellij.ide.plugins.marketplace.statistics;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.marketplace.statistics.enums.InstallationSourceEnum;
import com.intellij.openapi.diagnostic.Logger;

/**
 * Stand-in for the IntelliJ IDE's PluginManagerUsageCollector: records plugin manager usage
 * events; the stand-in IDE has no statistics upload, so they go to the IDE log.
 */
public final class PluginManagerUsageCollector {
    private static final Logger LOG = Logger.getInstance(PluginManagerUsageCollector.class);

    private PluginManagerUsageCollector() {
    }

    public static void pluginInstallationStarted(IdeaPluginDescriptor descriptor, InstallationSourceEnum source, String previousVersion) {
        LOG.info("plugin installation started: " + descriptor.getPluginId() + " " + descriptor.getVersion()
                + " from " + source + (previousVersion == null ? "" : ", previous version " + previousVersion));
    }
}
