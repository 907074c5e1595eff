package com.intellij.openapi.actionSystem;

/**
 * Stand-in for the IntelliJ IDE's Anchor: where {@link Constraints} put an action in a group.
 */
public enum Anchor {
    FIRST, LAST, BEFORE, AFTER
}
