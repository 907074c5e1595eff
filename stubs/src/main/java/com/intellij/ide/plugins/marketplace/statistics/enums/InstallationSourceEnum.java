package com.intellij.ide.plugins.marketplace.statistics.enums;

/**
 * Stand-in for the IntelliJ IDE's InstallationSourceEnum: where an installed plugin came from.
 */
public enum InstallationSourceEnum {
    FROM_DISK
}
