/*
 * Schedules the captive-portal detection task on every network state change, ignoring the identity
 * and reason it receives. The task runs through CaptivePortalStatusChecker.Factory, and its
 * latency window and backoff come from constants on CaptivePortalScheduler.
 */
package com.peltara.networksecurity.internal;

import com.peltara.acron.scheduler.task.TaskInfo;
import com.peltara.networksecurity.network.NetworkIdentity;
import com.peltara.networksecurity.network.NetworkStateListener;

public final class CaptivePortalNetworkListener implements NetworkChangeCallback {
    public final CaptivePortalScheduler captivePortalScheduler;

    public CaptivePortalNetworkListener(CaptivePortalScheduler captivePortalScheduler) {
        this.captivePortalScheduler = captivePortalScheduler;
    }

    @Override
    public final void onNetworkStateChanged(NetworkIdentity identity,
                                            NetworkStateListener.NetworkStateChangeReason reason) {
        CaptivePortalScheduler scheduler = this.captivePortalScheduler;
        // This task name must match the one NetworkSecurityModule.stop cancels, or stopping the
        // module would leave this task scheduled.
        TaskInfo taskInfo = new TaskInfo.Builder("PERIODIC_CAPTIVE_PORTAL_DETECTION",
                CaptivePortalStatusChecker.Factory.class)
                .setMinLatency(CaptivePortalScheduler.MIN_LATENCY_MILLIS)
                .setMaxLatency(CaptivePortalScheduler.MAX_LATENCY_MILLIS)
                .setBackoffCriteria(CaptivePortalScheduler.BACKOFF_MILLIS, 1)
                .setRequiredNetworkType(1)
                .build();
        scheduler.taskSchedulerProvider.get().schedule(taskInfo);
    }
}
