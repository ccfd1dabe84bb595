package com.peltara.acron.scheduler;

import com.peltara.acron.scheduler.internal.SchedulerDependencies;
import com.peltara.acron.scheduler.internal.TaskSchedulerImpl;
import com.peltara.commonplatform.Components;

/**
 * Starts the alarm/database scheduler once the components are registered.
 */
public final class Acron {
    public static TaskSchedulerImpl taskScheduler;

    private Acron() {
    }

    public static synchronized void init() {
        if (taskScheduler == null) {
            taskScheduler = new TaskSchedulerImpl(
                    new SchedulerDependencies(Components.from(AcronComponent.class).acronOptions()));
        }
    }

    public static synchronized TaskSchedulerImpl getTaskScheduler() {
        return taskScheduler;
    }
}
