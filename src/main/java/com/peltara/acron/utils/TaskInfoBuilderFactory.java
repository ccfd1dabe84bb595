package com.peltara.acron.utils;

import com.peltara.acron.scheduler.TaskExecutorFactory;
import com.peltara.acron.scheduler.task.TaskInfo;

/**
 * Makes task builders, so callers can be handed another maker.
 */
public class TaskInfoBuilderFactory {
    public TaskInfo.Builder newTaskInfoBuilder(String tag, Class<? extends TaskExecutorFactory> factoryClass) {
        return new TaskInfo.Builder(tag, factoryClass);
    }
}
