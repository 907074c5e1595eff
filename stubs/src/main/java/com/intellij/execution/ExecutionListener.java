package com.intellij.execution;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;

import java.util.EventListener;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the IntelliJ IDE's ExecutionListener: told on {@link ExecutionManager#EXECUTION_TOPIC}
 * when the IDE started a run.
 */
public interface ExecutionListener extends EventListener {
    default void processStarted(@NotNull String executorId, @NotNull ExecutionEnvironment env, @NotNull ProcessHandler handler) {
    }
}
