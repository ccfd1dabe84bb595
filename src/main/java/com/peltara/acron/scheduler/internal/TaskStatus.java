package com.peltara.acron.scheduler.internal;

import com.peltara.acron.greendao.TaskStatusModel;
import com.peltara.acron.scheduler.task.TaskInfo;

/**
 * A stored run status together with the task it belongs to (null when the task row is gone).
 */
public class TaskStatus extends TaskStatusModel {
    private final TaskInfo taskInfo;

    public TaskStatus(TaskStatusModel model, TaskInfo taskInfo) {
        super(model.getTaskId(), model.getIsExecuting(), model.getFailureCount(), model.getLastExecutedAt());
        this.taskInfo = taskInfo;
    }

    public TaskInfo getTaskInfo() {
        return taskInfo;
    }

    @Override
    public String toString() {
        return "TaskStatus{id=" + getTaskId() + ", task=" + (taskInfo == null ? null : taskInfo.getTag())
                + ", failures=" + getFailureCount() + "}";
    }
}
