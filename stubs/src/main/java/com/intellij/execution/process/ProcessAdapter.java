package com.intellij.execution.process;

/**
 * Stand-in for the IntelliJ IDE's ProcessAdapter: a {@link ProcessListener} to extend.
 */
public abstract class ProcessAdapter implements ProcessListener {
}
