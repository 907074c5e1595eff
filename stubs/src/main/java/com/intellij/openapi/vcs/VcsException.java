package com.intellij.openapi.vcs;

/**
 * Stand-in for the IntelliJ IDE's VcsException: a failed version control operation.
 */
public class VcsException extends Exception {
    public VcsException(String message) {
        super(message);
    }

    public VcsException(Throwable cause) {
        super(cause);
    }

    public VcsException(String message, Throwable cause) {
        super(message, cause);
    }
}
