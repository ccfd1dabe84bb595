package com.peltara.riskyconfig.internal;

import android.content.Context;

import com.peltara.acron.scheduler.TaskExecutor;
import com.peltara.acron.scheduler.TaskExecutorFactory;

/**
 * Creates the executor of the RiskyConfig tasks.
 */
public final class RiskyConfigStarterFactory implements TaskExecutorFactory {
    @Override
    public TaskExecutor createTaskExecutor(Context context) {
        return new RiskyConfigTaskExecutor(context);
    }
}
