package com.peltara.workmanagercore.internal.helper;

/**
 * Raised by WorkerHelper when a task's executor cannot be had.
 */
public class ExecutorClassNotFoundException extends Exception {
    public ExecutorClassNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
