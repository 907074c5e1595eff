package com.intellij.execution.ui;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the IntelliJ IDE's ConsoleView: a console that shows printed text (the stand-in
 * IDE's Run console is one).
 */
public interface ConsoleView {
    void print(@NotNull String text, @NotNull ConsoleViewContentType contentType);

    void clear();

    @NotNull
    JComponent getComponent();
}
