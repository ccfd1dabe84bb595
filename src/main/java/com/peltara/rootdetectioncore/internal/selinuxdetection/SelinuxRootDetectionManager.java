package com.peltara.rootdetectioncore.internal.selinuxdetection;

import com.peltara.acron.scheduler.ExecutionParams;
import com.peltara.acron.scheduler.ExecutionResult;
import com.peltara.acron.scheduler.TaskExecutor;
import com.peltara.acron.scheduler.TaskSchedulerAccessor;

/**
 * The scheduler's task for the periodic SELinux check: each run starts the shared SELinux task
 * executor.
 */
public final class SelinuxRootDetectionManager implements TaskExecutor {
    public final SelinuxDetectionTaskExecutor taskExecutor;
    public final TaskSchedulerAccessor taskSchedulerAccessor;

    public SelinuxRootDetectionManager(SelinuxDetectionTaskExecutor taskExecutor,
                                       TaskSchedulerAccessor taskSchedulerAccessor) {
        this.taskExecutor = taskExecutor;
        this.taskSchedulerAccessor = taskSchedulerAccessor;
    }

    @Override
    public ExecutionResult onRunTask(ExecutionParams params) {
        taskExecutor.start();
        return ExecutionResult.RESULT_SUCCESS;
    }

    @Override
    public ExecutionResult onTaskConditionChanged(ExecutionParams params) {
        return null;
    }
}
