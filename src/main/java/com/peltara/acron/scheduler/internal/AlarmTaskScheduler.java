package com.peltara.acron.scheduler.internal;

import com.peltara.acron.scheduler.task.TaskInfo;

import java.util.HashMap;

/**
 * The alarm/database scheduler's scheduling side.
 */
public interface AlarmTaskScheduler {
    void onBootComplete();

    boolean scheduleTask(TaskInfo taskInfo);

    void cancel(String tag);

    void cancelAll();

    TaskStatus getTaskStatus(String tag);

    HashMap getAllTaskStatuses();

    void dump(String level);
}
