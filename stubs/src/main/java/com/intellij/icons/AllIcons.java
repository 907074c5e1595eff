/*
 * Unlike the IDE's AllIcons, whose fields hold drawn platform icons, each field here shows
 * nothing.
 */
package com.intellij.icons;

import com.intellij.util.ui.EmptyIcon;

import javax.swing.Icon;

/** Stand-in for the IntelliJ IDE's AllIcons: the platform icons the plug-in uses, as blank 16x16 placeholders. */
public final class AllIcons {
    public static final class Actions {
        public static final Icon InSelection = EmptyIcon.create(16);
        public static final Icon MenuSaveall = EmptyIcon.create(16);
    }

    public static final class General {
        public static final Icon InlineAddHover = EmptyIcon.create(16);
        public static final Icon Inline_edit_hovered = EmptyIcon.create(16);
        public static final Icon Remove = EmptyIcon.create(16);
    }

    public static final class Nodes {
        public static final Icon Folder = EmptyIcon.create(16);
        public static final Icon Method = EmptyIcon.create(16);
        public static final Icon MethodReference = EmptyIcon.create(16);
    }

    public static final class ToolbarDecorator {
        public static final Icon AddFolder = EmptyIcon.create(16);
    }
}
