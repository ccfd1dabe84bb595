package com.peltara.sdkcoresecurity;

import com.peltara.sdkcoresecurity.internal.SdkCoreSecurityStartupTaskRegistry;
import com.peltara.sdkcoresecurity.internal.SdkCoreSecurityStartupTaskRegistry.TaskType;

import java.util.EnumSet;
import java.util.Set;

/**
 * Starts the background tasks that the modules registered, each once, and stops them all.
 */
public class SdkCoreSecurityTaskManager {

    private final SdkCoreSecurityStartupTaskRegistry registry;
    private final Set<TaskType> started = EnumSet.noneOf(TaskType.class);

    public SdkCoreSecurityTaskManager(SdkCoreSecurityStartupTaskRegistry registry) {
        this.registry = registry;
    }

    public void initializeAllTasks() {
        initializeTasks(registry.getRegisteredTaskTypes());
    }

    public synchronized void initializeTasks(Set<TaskType> taskTypes) {
        for (TaskType taskType : taskTypes) {
            if (started.add(taskType)) {
                start(taskType);
            }
        }
    }

    public synchronized void stopAllTasks() {
        for (TaskType taskType : started) {
            stop(taskType);
        }
        started.clear();
    }

    private void start(TaskType taskType) {
    }

    private void stop(TaskType taskType) {
    }
}
