package com.intellij.execution.process;

import com.intellij.openapi.util.Key;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the IntelliJ IDE's ProcessOutputType: the stream a piece of output came from.
 */
public class ProcessOutputType extends Key<Object> {
    public static final ProcessOutputType STDOUT = new ProcessOutputType("stdout");
    public static final ProcessOutputType STDERR = new ProcessOutputType("stderr");
    public static final ProcessOutputType SYSTEM = new ProcessOutputType("system");

    public ProcessOutputType(@NotNull String name) {
        super(name);
    }
}
