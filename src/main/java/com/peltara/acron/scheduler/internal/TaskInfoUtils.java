package com.peltara.acron.scheduler.internal;

import com.peltara.acron.scheduler.task.TaskInfo;

/**
 * Task id and configuration helpers.
 */
public final class TaskInfoUtils {
    private TaskInfoUtils() {
    }

    /** The id of a task is derived from its tag, so a tag always maps to the same stored row. */
    public static long getTaskId(String tag) {
        return tag.hashCode();
    }

    public static boolean hasMatchingConfig(TaskInfo taskInfo, TaskInfo other) {
        return other != null && taskInfo.equals(other);
    }
}
