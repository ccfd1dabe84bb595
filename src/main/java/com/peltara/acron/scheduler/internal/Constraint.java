package com.peltara.acron.scheduler.internal;

/**
 * Conditions a task may wait for.
 */
public enum Constraint {
    TIMING, CHARGING, DEVICE_IDLE, NETWORK_TYPE, BATTERY_STATUS
}
