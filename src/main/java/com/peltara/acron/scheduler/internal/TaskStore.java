package com.peltara.acron.scheduler.internal;

/**
 * Storage of tasks and their run status.
 */
public interface TaskStore {
    class TaskSaveException extends Exception {
        public TaskSaveException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    class TaskStoreException extends Exception {
        public TaskStoreException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
