package com.peltara.acron.scheduler;

import com.peltara.acron.scheduler.task.TaskExtra;

/**
 * The tag and extras a task runs with.
 */
public class ExecutionParams {
    private final String tag;
    private final TaskExtra extras;

    public ExecutionParams(String tag, TaskExtra extras) {
        this.tag = tag;
        this.extras = extras;
    }

    public String getTag() {
        return tag;
    }

    public TaskExtra getExtras() {
        return extras;
    }
}
