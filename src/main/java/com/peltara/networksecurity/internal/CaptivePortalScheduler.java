package com.peltara.networksecurity.internal;

import com.peltara.acron.scheduler.TaskSchedulerAccessor;

import java.util.concurrent.TimeUnit;

/**
 * Schedules the periodic captive-portal check (PERIODIC_CAPTIVE_PORTAL_DETECTION) until no portal
 * is found.
 */
public final class CaptivePortalScheduler {
    public static final long MIN_LATENCY_MILLIS = TimeUnit.SECONDS.toMillis(30);
    public static final long MAX_LATENCY_MILLIS = TimeUnit.SECONDS.toMillis(60);
    public static final long BACKOFF_MILLIS = TimeUnit.SECONDS.toMillis(30);

    public final TaskSchedulerAccessor taskSchedulerProvider;

    public CaptivePortalScheduler(TaskSchedulerAccessor taskSchedulerProvider) {
        this.taskSchedulerProvider = taskSchedulerProvider;
    }
}
