package com.intellij.util;

import com.intellij.util.ui.EmptyIcon;

import javax.swing.Icon;

/** Stand-in for the IntelliJ IDE's PlatformIcons: the node icons the plug-in uses, as blank placeholders. */
public interface PlatformIcons {
    Icon CLASS_ICON = EmptyIcon.create(16);
}
