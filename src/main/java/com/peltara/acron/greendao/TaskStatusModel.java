package com.peltara.acron.greendao;

import java.util.Date;

/**
 * Entity of table "task_status": run state of the task with the same id.
 * Written by hand in the form greenDAO 1.3 generates.
 */
public class TaskStatusModel {
    private Long taskId;
    private boolean isExecuting;
    private int failureCount;
    private Date lastExecutedAt;

    public TaskStatusModel() {
    }

    public TaskStatusModel(Long taskId, boolean isExecuting, int failureCount, Date lastExecutedAt) {
        this.taskId = taskId;
        this.isExecuting = isExecuting;
        this.failureCount = failureCount;
        this.lastExecutedAt = lastExecutedAt;
    }

    public Long getTaskId() { return taskId; }
    public void setTaskId(Long taskId) { this.taskId = taskId; }
    public boolean getIsExecuting() { return isExecuting; }
    public void setIsExecuting(boolean isExecuting) { this.isExecuting = isExecuting; }
    public int getFailureCount() { return failureCount; }
    public void setFailureCount(int failureCount) { this.failureCount = failureCount; }
    public Date getLastExecutedAt() { return lastExecutedAt; }
    public void setLastExecutedAt(Date lastExecutedAt) { this.lastExecutedAt = lastExecutedAt; }
}
