package com.intellij.openapi.vcs.merge;

/**
 * Stand-in for the IntelliJ IDE's MergeData: the three versions of a file in conflict.
 */
public class MergeData {
    public byte[] ORIGINAL;
    public byte[] CURRENT;
    public byte[] LAST;
}
