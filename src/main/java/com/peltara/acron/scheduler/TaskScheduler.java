package com.peltara.acron.scheduler;

import com.peltara.acron.scheduler.task.TaskInfo;

/**
 * Schedules, cancels and reports on tasks by tag.
 */
public interface TaskScheduler {
    void schedule(TaskInfo taskInfo);

    boolean scheduleImmediately(TaskInfo taskInfo);

    void cancel(String tag);

    void cancelAll();

    boolean isPendingTask(TaskInfo taskInfo);

    boolean safelyCancelPending(String tag);

    void dump(String tag);

    long getLastExecutedTimestamp(String tag);

    boolean isTaskExecutedInInterval(TaskInfo taskInfo, float percentOfInterval);

    void scheduleIfNotPending(TaskInfo taskInfo);
}
