package com.peltara.sdkappsecurity.internal;

import android.content.Context;

import com.peltara.acron.scheduler.ExecutionParams;
import com.peltara.acron.scheduler.ExecutionResult;
import com.peltara.acron.scheduler.TaskExecutor;
import com.peltara.acron.scheduler.TaskExecutorFactory;

/**
 * The executor of the scheduled task "AndroidSecurityController.SCHEDULED_TASK": a full scan of
 * the installed apps.
 */
public class AndroidSecurityControllerFactory implements TaskExecutorFactory {
    @Override
    public TaskExecutor createTaskExecutor(Context context) {
        return new TaskExecutor() {
            @Override
            public ExecutionResult onRunTask(ExecutionParams params) {
                SdkAppSecurityStarter.INSTANCE.runFullScan(1);
                return ExecutionResult.RESULT_SUCCESS;
            }

            @Override
            public ExecutionResult onTaskConditionChanged(ExecutionParams params) {
                return ExecutionResult.RESULT_SUCCESS;
            }
        };
    }
}
