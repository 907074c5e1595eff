package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the IntelliJ IDE's Separator: the divider between actions of a group.
 */
public final class Separator extends AnAction {
    private static final Separator INSTANCE = new Separator();

    public static Separator getInstance() {
        return INSTANCE;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        throw new UnsupportedOperationException("a separator is not run");
    }
}
