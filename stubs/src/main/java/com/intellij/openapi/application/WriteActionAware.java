package com.intellij.openapi.application;

/**
 * Stand-in for the IntelliJ IDE's WriteActionAware: whether the IDE runs the action inside a
 * write action.
 */
public interface WriteActionAware {
    default boolean startInWriteAction() {
        return true;
    }
}
