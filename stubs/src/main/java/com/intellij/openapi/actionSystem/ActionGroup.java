package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the IntelliJ IDE's ActionGroup: an action whose children are shown in its place,
 * or in a submenu when it is a popup group.
 */
public abstract class ActionGroup extends AnAction {
    private boolean popup;

    public ActionGroup() {
    }

    public ActionGroup(String shortName, boolean popup) {
        super(shortName);
        this.popup = popup;
    }

    public abstract AnAction @NotNull [] getChildren(@Nullable AnActionEvent e);

    public boolean isPopup() {
        return popup;
    }

    public void setPopup(boolean popup) {
        this.popup = popup;
    }

    /** A group opens its children; it has nothing of its own to run. */
    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
    }
}
