package com.peltara.acron.scheduler.internal;

/**
 * Gives the store backed by the process-wide acron database.
 */
public final class TaskStoreFactory {
    private TaskStoreFactory() {
    }

    public static TaskStoreImpl getTaskStore() {
        return new TaskStoreImpl(TaskDatabaseHelper.getInstance());
    }
}
