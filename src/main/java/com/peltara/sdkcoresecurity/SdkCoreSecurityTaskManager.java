package com.peltara.sdkcoresecurity;

import com.peltara.sdkcoresecurity.internal.SdkCoreSecurityStartupTaskRegistry;

import java.util.EnumSet;
import java.util.Set;

/**
 * Starts the startup tasks the SDK modules ask for, each once. Which task is started how belongs
 * to the core start (SdkCoreSecurityStarter); until that joins, the tasks asked for are recorded.
 */
public class SdkCoreSecurityTaskManager {
    public final Set<SdkCoreSecurityStartupTaskRegistry.TaskType> initialized =
            EnumSet.noneOf(SdkCoreSecurityStartupTaskRegistry.TaskType.class);

    public synchronized void initializeTasks(Set<SdkCoreSecurityStartupTaskRegistry.TaskType> taskTypes) {
        initialized.addAll(taskTypes);
    }
}
