package com.peltara.acron.scheduler.provider;

import android.content.Context;

import com.peltara.acron.scheduler.TaskExecutor;

/**
 * Creates a task executor of the class asked for, through its constructor taking a Context or,
 * failing that, its constructor with no arguments.
 */
public class TaskExecutorProvider {
    private final Context context;

    public TaskExecutorProvider(Context context) {
        this.context = context;
    }

    public <T extends TaskExecutor> T get(Class<T> executorClass) {
        try {
            try {
                return executorClass.getConstructor(Context.class).newInstance(context);
            } catch (NoSuchMethodException e) {
                return executorClass.getConstructor().newInstance();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + executorClass.getName(), e);
        }
    }
}
