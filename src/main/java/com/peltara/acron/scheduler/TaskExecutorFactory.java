package com.peltara.acron.scheduler;

import android.content.Context;

/**
 * Creates the executor of a task. The scheduler instantiates it by class name, through a
 * constructor taking a Context or a constructor with no arguments.
 */
public interface TaskExecutorFactory {
    TaskExecutor createTaskExecutor(Context context);
}
