package com.peltara.workmanagercore.internal.helper;

/**
 * Raised by WorkerHelper when a task's executor cannot be had.
 */
public class ExecutorInstantiationException extends Exception {
    public ExecutorInstantiationException(String message, Throwable cause) {
        super(message, cause);
    }
}
