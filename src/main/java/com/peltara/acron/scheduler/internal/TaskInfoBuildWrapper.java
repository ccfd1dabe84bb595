package com.peltara.acron.scheduler.internal;

import com.peltara.acron.scheduler.task.TaskInfo;

/**
 * Builds task infos (a seam for callers).
 */
public class TaskInfoBuildWrapper {
    public TaskInfo build(TaskInfo.Builder builder) {
        return builder.build();
    }
}
