package com.intellij.openapi.vcs.merge;

/**
 * Stand-in for the IntelliJ IDE's MergeSession: a session resolving several conflicting files;
 * the plug-in only returns one.
 */
public interface MergeSession {
}
