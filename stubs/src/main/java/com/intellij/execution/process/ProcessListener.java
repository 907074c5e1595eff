package com.intellij.execution.process;

import com.intellij.openapi.util.Key;

import java.util.EventListener;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the IntelliJ IDE's ProcessListener: told of a process's start, output and end.
 */
public interface ProcessListener extends EventListener {
    default void startNotified(@NotNull ProcessEvent event) {
    }

    default void processTerminated(@NotNull ProcessEvent event) {
    }

    default void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
    }
}
