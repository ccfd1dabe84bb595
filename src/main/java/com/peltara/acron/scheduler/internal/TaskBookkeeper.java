package com.peltara.acron.scheduler.internal;

import android.content.Context;

import com.peltara.acron.scheduler.task.TaskInfo;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps an alarm per tracked task: a one-off runs after its minimum latency, a periodic task
 * after each interval, a failed run after its back-off (linear or exponential in the number of
 * failures).
 */
public class TaskBookkeeper {
    public final Logger log = LoggerFactory.getLogger(TaskBookkeeper.class);
    private final Context context;
    private final AlarmHelper alarmHelper;
    private final Set<Long> trackedTaskIds = new HashSet<>();
    private final Map<Constraint, Boolean> constraintStates = new EnumMap<>(Constraint.class);

    public TaskBookkeeper(Context context, AlarmHelper alarmHelper) {
        this.context = context;
        this.alarmHelper = alarmHelper;
    }

    public synchronized void scheduleTask(TaskStatus taskStatus) {
        TaskInfo info = taskStatus.getTaskInfo();
        int failures = taskStatus.getFailureCount();
        long delay;
        if (failures > 0) {
            long backoff = info.getInitialBackoffMillis();
            delay = info.getBackoffPolicy() == 0 ? backoff * failures : backoff << Math.min(failures - 1, 20);
        } else {
            delay = info.isPeriodic() ? info.getIntervalMillis() : info.getMinLatencyMillis();
        }
        alarmHelper.setAlarm(context, info.getId(), System.currentTimeMillis() + delay);
        trackedTaskIds.add(info.getId());
    }

    public void onTaskNotFound(String tag, long id) {
        cancelTask(tag, id);
    }

    /** A task that stays is timed again; one that is removed is no longer tracked. */
    public TaskResult onTaskExecuted(TaskStatus taskStatus, TaskResult taskResult) {
        if (taskResult.removeTask) {
            cancelTask(taskStatus.getTaskInfo().getTag(), taskStatus.getTaskId());
        } else {
            scheduleTask(taskStatus);
        }
        return taskResult;
    }

    public synchronized void cancelTask(String tag, long id) {
        alarmHelper.cancelAlarm(context, id);
        trackedTaskIds.remove(id);
    }

    public void cancelTasks(List<TaskStatus> taskStatuses) {
        for (TaskStatus status : taskStatuses) {
            cancelTask(null, status.getTaskId());
        }
    }

    public void onExecutionsFailed(List<TaskStatus> taskStatuses) {
        restoreTasks(taskStatuses);
    }

    public void restoreTasks(List<TaskStatus> taskStatuses) {
        for (TaskStatus status : taskStatuses) {
            if (status != null && status.getTaskInfo() != null) {
                scheduleTask(status);
            }
        }
    }

    public synchronized boolean hasTrackedTasks() {
        return !trackedTaskIds.isEmpty();
    }

    /** A copy: callers change the returned set. */
    public synchronized Set<Long> getTrackedTaskIds() {
        return new HashSet<>(trackedTaskIds);
    }

    public Map<Constraint, Boolean> getConstraintStates() {
        return constraintStates;
    }

    public synchronized void dump(String level) {
        log.debug("{}TaskBookkeeper::tracked: {}", level, trackedTaskIds);
    }
}
