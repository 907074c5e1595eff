package com.sydetix.plugins.xquality.data;

/**
 * Thrown when the user cancels a running generation task.
 */
public class TaskCanceledException extends RuntimeException {
    public TaskCanceledException(String message) {
        super(message);
    }
}
