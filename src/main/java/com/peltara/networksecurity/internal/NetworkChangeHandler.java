package com.peltara.networksecurity.internal;

import android.content.Context;

import com.peltara.acron.scheduler.TaskSchedulerAccessor;
import com.peltara.acron.scheduler.task.TaskInfo;

import java.util.concurrent.TimeUnit;

/**
 * Keeps the periodic probing task (PERIODIC_PROBING) scheduled while network security runs.
 */
public final class NetworkChangeHandler {
    public static final long PROBING_PERIOD_MILLIS = TimeUnit.HOURS.toMillis(6);

    public final Context context;
    public final NetworkSecurityModule module;
    public final TaskSchedulerAccessor taskSchedulerProvider;
    public final AppContextHolder stats;

    public NetworkChangeHandler(Context context, NetworkSecurityModule module, TaskSchedulerAccessor taskSchedulerProvider,
            AppContextHolder stats) {
        this.context = context;
        this.module = module;
        this.taskSchedulerProvider = taskSchedulerProvider;
        this.stats = stats;
    }

    /** After a probing run: makes sure the next periodic probe is scheduled. */
    public void collect() {
        TaskInfo info = new TaskInfo.Builder("PERIODIC_PROBING", NetworkSecurityStatusChecker.Factory.class)
                .setPeriodic(PROBING_PERIOD_MILLIS)
                .setRequiredNetworkType(1)
                .setPersisted(true)
                .build();
        if (!taskSchedulerProvider.get().isPendingTask(info)) {
            taskSchedulerProvider.get().schedule(info);
        }
    }
}
