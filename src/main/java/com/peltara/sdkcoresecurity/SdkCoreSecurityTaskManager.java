package com.peltara.sdkcoresecurity;

import com.peltara.sdkcoresecurity.internal.SdkCoreSecurityStartupTaskRegistry;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Starts the background task of each startup task type; the part that owns a type registers how
 * it is started.
 */
public class SdkCoreSecurityTaskManager {
    private final Map<SdkCoreSecurityStartupTaskRegistry.TaskType, Runnable> initializers = new ConcurrentHashMap<>();

    public void register(SdkCoreSecurityStartupTaskRegistry.TaskType type, Runnable initializer) {
        initializers.put(type, initializer);
    }

    public void initializeTasks(Set<SdkCoreSecurityStartupTaskRegistry.TaskType> types) {
        for (SdkCoreSecurityStartupTaskRegistry.TaskType type : types) {
            Runnable initializer = initializers.get(type);
            if (initializer != null) {
                initializer.run();
            }
        }
    }
}
