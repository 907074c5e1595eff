package com.intellij.execution;

import com.intellij.util.messages.Topic;

/**
 * Stand-in for the IntelliJ IDE's ExecutionManager: the project topic on which the IDE announces
 * its runs (the stand-in IDE's Run console publishes there).
 */
public abstract class ExecutionManager {
    @Topic.ProjectLevel
    public static final Topic<ExecutionListener> EXECUTION_TOPIC =
            new Topic<>("configuration executed", ExecutionListener.class, Topic.BroadcastDirection.TO_PARENT);
}
