package com.intellij.openapi.actionSystem;

/**
 * Stand-in for the IntelliJ IDE's ActionUpdateThread: where an action's update runs.
 */
public enum ActionUpdateThread {
    BGT, EDT
}
