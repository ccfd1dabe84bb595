package com.peltara.workmanagercore.internal.helper;

import android.content.Context;

import com.peltara.acron.scheduler.TaskExecutor;
import com.peltara.acron.scheduler.TaskExecutorFactory;
import com.peltara.workmanagercore.internal.WorkManagerWorker;

/**
 * Creates a task's executor from the name of its executor factory. A factory is built through
 * its constructor taking a Context or, failing that, its constructor with no arguments.
 */
public class WorkerHelper {
    private final Context context;

    public WorkerHelper(Context context) {
        this.context = context;
    }

    public TaskExecutor createExecutor(String factoryClassName)
            throws ExecutorClassNotFoundException, ExecutorInstantiationException, ExecutorUnavailableException {
        Class<? extends TaskExecutorFactory> factoryClass;
        try {
            factoryClass = Class.forName(factoryClassName).asSubclass(TaskExecutorFactory.class);
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new ExecutorClassNotFoundException(factoryClassName, e);
        }
        TaskExecutorFactory factory;
        try {
            try {
                factory = factoryClass.getConstructor(Context.class).newInstance(context);
            } catch (NoSuchMethodException e) {
                factory = factoryClass.getConstructor().newInstance();
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new ExecutorInstantiationException(factoryClassName, e);
        }
        TaskExecutor executor = factory.createTaskExecutor(context);
        if (executor == null) {
            throw new ExecutorUnavailableException(factoryClassName, null);
        }
        return executor;
    }

    /** WorkManager also tags work with the worker's class name; that tag is not a task tag. */
    public static boolean isValidTag(String tag) {
        return tag != null && !tag.isEmpty() && !tag.equals(WorkManagerWorker.class.getName());
    }
}
