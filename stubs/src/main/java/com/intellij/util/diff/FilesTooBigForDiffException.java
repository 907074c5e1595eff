package com.intellij.util.diff;

/**
 * Stand-in for the IntelliJ IDE's FilesTooBigForDiffException, which kotlin-compiler's
 * DocumentEventImpl refers to but the jar lacks.
 */
public class FilesTooBigForDiffException extends Exception {
}
