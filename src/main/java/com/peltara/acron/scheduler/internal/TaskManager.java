package com.peltara.acron.scheduler.internal;

/**
 * The alarm/database scheduler's execution side.
 */
public interface TaskManager {
    void executeTaskById(long id);

    void runTask(String tag);
}
