package com.peltara.acron.scheduler.task;

import com.peltara.acron.scheduler.TaskExecutorFactory;
import com.peltara.acron.scheduler.internal.TaskInfoUtils;

import java.util.Objects;

/**
 * A task: its tag, the executor factory that runs it, and when and under which conditions it
 * runs. Network type: 0 none, 1 connected, 2 unmetered. Battery status: 0 any, 1 not low.
 * Back-off policy: 0 linear, otherwise exponential.
 */
public class TaskInfo {
    private final String tag;
    private final long id;
    private final String executorFactoryClassName;
    private boolean persisted;
    private boolean periodic;
    private long intervalMillis;
    private long minLatencyMillis;
    private long maxLatencyMillis;
    private boolean requiresCharging;
    private boolean requiresDeviceIdle;
    private int networkType;
    private int batteryStatus;
    private int backoffPolicy = 1;
    private long initialBackoffMillis = 30000L;
    private TaskExtra extras = new TaskExtra();

    TaskInfo(String tag, String executorFactoryClassName) {
        this.tag = tag;
        this.id = TaskInfoUtils.getTaskId(tag);
        this.executorFactoryClassName = executorFactoryClassName;
    }

    public String getTag() { return tag; }
    public long getId() { return id; }
    public String getExecutorFactoryClassName() { return executorFactoryClassName; }
    public boolean isPersisted() { return persisted; }
    public boolean isPeriodic() { return periodic; }
    public long getIntervalMillis() { return intervalMillis; }
    public long getMinLatencyMillis() { return minLatencyMillis; }
    public long getMaxLatencyMillis() { return maxLatencyMillis; }
    public boolean isRequiresCharging() { return requiresCharging; }
    public boolean isRequiresDeviceIdle() { return requiresDeviceIdle; }
    public int getNetworkType() { return networkType; }
    public int getBatteryStatus() { return batteryStatus; }
    public int getBackoffPolicy() { return backoffPolicy; }
    public long getInitialBackoffMillis() { return initialBackoffMillis; }
    public TaskExtra getExtras() { return extras; }

    public boolean hasEarlyConstraint() {
        return minLatencyMillis > 0;
    }

    public boolean hasLateConstraint() {
        return maxLatencyMillis > 0;
    }

    public boolean hasConstraints() {
        return hasEarlyConstraint() || hasLateConstraint() || requiresCharging || requiresDeviceIdle
                || networkType != 0 || batteryStatus != 0;
    }

    /** The longest a task should wait between runs: its period, else its latest start. */
    public long getMaxTimeBetweenExecution() {
        return periodic ? intervalMillis : Math.max(minLatencyMillis, maxLatencyMillis);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TaskInfo)) return false;
        TaskInfo t = (TaskInfo) o;
        return tag.equals(t.tag) && Objects.equals(executorFactoryClassName, t.executorFactoryClassName)
                && persisted == t.persisted && periodic == t.periodic && intervalMillis == t.intervalMillis
                && minLatencyMillis == t.minLatencyMillis && maxLatencyMillis == t.maxLatencyMillis
                && requiresCharging == t.requiresCharging && requiresDeviceIdle == t.requiresDeviceIdle
                && networkType == t.networkType && batteryStatus == t.batteryStatus
                && backoffPolicy == t.backoffPolicy && initialBackoffMillis == t.initialBackoffMillis
                && Objects.equals(extras, t.extras);
    }

    @Override
    public int hashCode() {
        return tag.hashCode();
    }

    public static class Builder {
        private final TaskInfo info;

        public Builder(String tag, Class<? extends TaskExecutorFactory> factoryClass) {
            info = new TaskInfo(tag, factoryClass.getName());
        }

        public Builder setPeriodic(long intervalMillis) {
            info.periodic = true;
            info.intervalMillis = intervalMillis;
            return this;
        }

        public Builder setMinLatency(long millis) {
            info.minLatencyMillis = millis;
            return this;
        }

        public Builder setMaxLatency(long millis) {
            info.maxLatencyMillis = millis;
            return this;
        }

        public Builder setBackoffCriteria(long initialBackoffMillis, int backoffPolicy) {
            info.initialBackoffMillis = initialBackoffMillis;
            info.backoffPolicy = backoffPolicy;
            return this;
        }

        public Builder setRequiredNetworkType(int networkType) {
            info.networkType = networkType;
            return this;
        }

        public Builder setRequiresCharging(boolean requiresCharging) {
            info.requiresCharging = requiresCharging;
            return this;
        }

        public Builder setRequiresDeviceIdle(boolean requiresDeviceIdle) {
            info.requiresDeviceIdle = requiresDeviceIdle;
            return this;
        }

        public Builder setExtras(TaskExtra extras) {
            info.extras = extras;
            return this;
        }

        public Builder setPersisted(boolean persisted) {
            info.persisted = persisted;
            return this;
        }

        public TaskInfo build() {
            return info;
        }
    }
}
