package com.peltara.acron.scheduler;

/**
 * Hands out the scheduler that background jobs are scheduled with.
 */
public interface TaskSchedulerAccessor {
    TaskScheduler get();
}
