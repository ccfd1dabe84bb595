/*
 * Starts and stops risky-config reporting. start stores the caller's listener in the shared
 * ListenerHolder field, schedules the main task unless the scheduler reports it pending, and then
 * starts the observer with the same params. stop reverses these steps: it clears the listener,
 * stops the observer and cancels the scheduled, immediate and one-shot tasks by name.
 */
package com.peltara.riskyconfig.internal;

import com.peltara.acron.scheduler.task.TaskExtra;
import com.peltara.acron.scheduler.task.TaskInfo;
import com.peltara.riskyconfig.RiskyConfigListener;
import com.peltara.riskyconfig.RiskyConfigParams;
import com.peltara.riskyconfig.RiskyConfigSender;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

public final class RiskyConfigScheduler implements RiskyConfigSender {
    public final Logger logger = LoggerFactory.getLogger(RiskyConfigScheduler.class);
    public final RiskyConfigTaskExecutor tasks;
    public final RiskyConfigObserver observer;
    public final ListenerHolder listenerHolder;

    @Override // com.peltara.riskyconfig.RiskyConfigSender
    public void start(RiskyConfigParams riskyConfigParams) {
        ListenerHolder listenerHolder = this.listenerHolder;
        RiskyConfigListener riskyConfigListener = riskyConfigParams.getRiskyConfigListener();
        synchronized (listenerHolder) {
            // The listener is a static field, so it is shared by all holders; it is written under
            // the lock of this instance.
            ListenerHolder.listener = riskyConfigListener;
        }
        RiskyConfigTaskExecutor tasks = this.tasks;
        TaskInfo.Builder builder = new TaskInfo.Builder("RiskyConfig.SCHEDULED_TASK", RiskyConfigStarterFactory.class);
        // A period of 0 leaves the builder plain: not periodic, not persisted and without extras.
        // A nonzero period adds a persisted periodic task with a 3600000 ms (one hour) backoff,
        // carrying the caller's local-detection flag.
        if (riskyConfigParams.getPeriodInMs() != 0L) {
            TaskInfo.Builder periodicBuilder = builder.setPeriodic(riskyConfigParams.getPeriodInMs()).setPersisted(true).setBackoffCriteria(3600000L, 0);
            boolean enableLocalDetection = riskyConfigParams.getEnableLocalDetection();
            TaskExtra extra = new TaskExtra();
            extra.putBoolean("enable_local_detection", enableLocalDetection);
            builder = periodicBuilder.setExtras(extra);
        }
        TaskInfo info = tasks.taskInfoFactory.build(builder);
        // Only schedule when the task is not already pending
        if (!tasks.schedulerProvider.get().isPendingTask(info)) {
            tasks.schedulerProvider.get().schedule(info);
            riskyConfigParams.getPeriodInMs();
        }
        tasks.logger.getClass();
        // The observer is started even when the scheduled task was already pending.
        this.observer.startObserving(riskyConfigParams);
        riskyConfigParams.getPeriodInMs();
        this.logger.getClass();
    }

    @Override // com.peltara.riskyconfig.RiskyConfigSender
    public void stop() {
        synchronized (this.listenerHolder) {
            ListenerHolder.listener = null;
        }
        this.observer.stopObserving();
        RiskyConfigTaskExecutor tasks = this.tasks;
        tasks.schedulerProvider.get().cancel("RiskyConfig.SCHEDULED_TASK");
        tasks.schedulerProvider.get().cancel("RiskyConfig.IMMEDIATE_TASK");
        tasks.schedulerProvider.get().cancel("RiskyConfig.ONE_SHOT_TASK");
        tasks.logger.getClass();
        this.logger.getClass();
    }

    public RiskyConfigScheduler(RiskyConfigTaskExecutor riskyConfigTaskExecutor, RiskyConfigObserver riskyConfigObserver, ListenerHolder listenerHolder) {
        this.tasks = riskyConfigTaskExecutor;
        this.observer = riskyConfigObserver;
        this.listenerHolder = listenerHolder;
    }
}
