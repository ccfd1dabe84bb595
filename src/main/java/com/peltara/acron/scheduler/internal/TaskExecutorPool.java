package com.peltara.acron.scheduler.internal;

import android.content.Context;

import com.peltara.acron.scheduler.ExecutionParams;
import com.peltara.acron.scheduler.ExecutionResult;
import com.peltara.acron.scheduler.TaskExecutorFactory;
import com.peltara.acron.scheduler.task.TaskInfo;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Runs tasks on background threads: creates the task's executor factory (constructor taking a
 * Context, else no arguments), runs the executor and reports the result to the scheduler.
 */
public class TaskExecutorPool {
    public final Logger log = LoggerFactory.getLogger(TaskExecutorPool.class);
    public final Map<Long, Future<TaskResult>> futures = new ConcurrentHashMap<>();
    private final Context context;
    private final ExecutorService executorService = Executors.newCachedThreadPool();

    public TaskExecutorPool(Context context) {
        this.context = context;
    }

    public void execute(final TaskInfo taskInfo, final TaskSchedulerImpl manager) {
        manager.executingTasks.put(taskInfo.getTag(), taskInfo);
        ((TaskStoreImpl) manager.taskStore).markExecuting(taskInfo.getId());
        FutureTask<TaskResult> future = new FutureTask<>(() -> {
            ExecutionResult result;
            try {
                result = createFactory(taskInfo.getExecutorFactoryClassName()).createTaskExecutor(context)
                        .onRunTask(new ExecutionParams(taskInfo.getTag(), taskInfo.getExtras()));
            } catch (Exception e) {
                log.error("Task " + taskInfo.getTag() + " failed", e);
                result = ExecutionResult.RESULT_FAILURE;
            }
            futures.remove(taskInfo.getId());
            return manager.finishExecution(taskInfo, result != null ? result : ExecutionResult.RESULT_FAILURE);
        });
        futures.put(taskInfo.getId(), future);
        executorService.execute(future);
    }

    private TaskExecutorFactory createFactory(String className) throws ReflectiveOperationException {
        Class<? extends TaskExecutorFactory> factoryClass = Class.forName(className).asSubclass(TaskExecutorFactory.class);
        try {
            return factoryClass.getConstructor(Context.class).newInstance(context);
        } catch (NoSuchMethodException e) {
            return factoryClass.getConstructor().newInstance();
        }
    }

    public void cancel(TaskInfo taskInfo) {
        Future<TaskResult> future = futures.remove(taskInfo.getId());
        if (future != null) {
            future.cancel(true);
        }
    }

    /** Runs from before a reboot are gone. */
    public void onBootComplete() {
        futures.clear();
    }

    public void dump(String level) {
        log.debug("{}TaskExecutorPool::running: {}", level, futures.keySet());
    }
}
