package com.peltara.acron.scheduler.internal;

import com.peltara.acron.scheduler.ExecutionResult;
import com.peltara.acron.scheduler.task.TaskInfo;

/**
 * What the scheduler does with a task after a run.
 */
public class TaskResult {
    public final ExecutionResult executionResult;
    public boolean removeTask;

    public TaskResult(ExecutionResult executionResult, boolean removeTask) {
        this.executionResult = executionResult;
        this.removeTask = removeTask;
    }

    public static class TaskResultFactory {
        /** A one-off task is removed unless it is retried; any task is removed when told not to retry. */
        public TaskResult create(TaskInfo taskInfo, ExecutionResult result) {
            boolean remove = result.shouldCancelSubsequent() || (!taskInfo.isPeriodic() && !result.shouldRetry());
            return new TaskResult(result, remove);
        }
    }
}
