package com.peltara.workmanagercore.internal.helper;

/**
 * Raised by WorkerHelper when a task's executor cannot be had.
 */
public class ExecutorUnavailableException extends Exception {
    public ExecutorUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
