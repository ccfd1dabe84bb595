package com.peltara.networksecurity.internal;

import com.peltara.acron.scheduler.TaskSchedulerAccessor;

/**
 * Handle on the task scheduler of the captive-portal checks.
 */
public final class JobScheduler {
    public final TaskSchedulerAccessor taskSchedulerAccessor;

    public JobScheduler(TaskSchedulerAccessor taskSchedulerAccessor) {
        this.taskSchedulerAccessor = taskSchedulerAccessor;
    }
}
