package com.peltara.securednssessioncore.internal;

import com.peltara.acron.scheduler.ExecutionParams;
import com.peltara.acron.scheduler.ExecutionResult;
import com.peltara.acron.scheduler.TaskExecutor;
import com.peltara.securednssessioncore.SecureDnsSession;

/** Runs the scheduled "SessionManager.TASK_ID" task: refreshes the session. */
public class SecureDnsRefreshSessionTaskExecutor implements TaskExecutor {
    private final SecureDnsSession secureDnsSession;

    public SecureDnsRefreshSessionTaskExecutor(SecureDnsSession secureDnsSession) {
        this.secureDnsSession = secureDnsSession;
    }

    @Override
    public ExecutionResult onRunTask(ExecutionParams params) {
        secureDnsSession.refreshSession();
        return ExecutionResult.RESULT_SUCCESS;
    }

    @Override
    public ExecutionResult onTaskConditionChanged(ExecutionParams params) {
        return ExecutionResult.RESULT_SUCCESS;
    }
}
