package com.peltara.workmanagercore.internal.persistence;

import com.peltara.acron.scheduler.task.TaskInfo;

/**
 * The task infos last scheduled, by tag.
 */
public interface TaskInfoStore {
    void save(String tag, TaskInfo taskInfo);

    TaskInfo get(String tag);

    void remove(String tag);

    void clearStore();
}
