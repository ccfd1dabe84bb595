package com.peltara.deviceconfig;

/**
 * Schedules the device config fetch: daily, immediately, or not at all.
 */
public interface DeviceConfigScheduler {
    void schedule();

    void scheduleImmediate();

    void cancel();
}
