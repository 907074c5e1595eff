package com.intellij.openapi.roots;

/**
 * Stand-in for the IntelliJ IDE's OrderEntry: one dependency of a module (a library or another module).
 */
public interface OrderEntry {
    String getPresentableName();
}
