package com.peltara.acron.scheduler;

/**
 * Does the work of a scheduled task.
 */
public interface TaskExecutor {
    ExecutionResult onRunTask(ExecutionParams params);

    ExecutionResult onTaskConditionChanged(ExecutionParams params);
}
