package com.peltara.acron.scheduler.internal;

import android.database.sqlite.SQLiteException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.peltara.acron.greendao.TaskInfoModel;
import com.peltara.acron.greendao.TaskStatusModel;
import com.peltara.acron.scheduler.task.TaskInfo;
import com.peltara.acron.utils.TaskInfoAdapterFactory;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import de.greenrobot.dao.DaoException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Task table of the acron database: one "tasks" row (the task info as JSON) and one
 * "task_status" row per task id.
 */
public class TaskStoreImpl implements TaskStore {
    public final Logger log = LoggerFactory.getLogger(TaskStoreImpl.class);
    public final TaskDatabaseHelper databaseHelper;
    private final Gson gson = new GsonBuilder().registerTypeAdapterFactory(TaskInfoAdapterFactory.create()).create();

    public TaskStoreImpl(TaskDatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
    }

    /** Saves the task with a fresh status and returns its id. */
    public synchronized long saveTask(TaskInfo taskInfo) throws TaskSaveException {
        try {
            long id = taskInfo.getId();
            databaseHelper.getTaskInfoModelDao().insertOrReplace(new TaskInfoModel(id, taskInfo.getTag(),
                    taskInfo.getExecutorFactoryClassName(), gson.toJson(taskInfo)));
            databaseHelper.getTaskStatusModelDao().insertOrReplace(new TaskStatusModel(id, false, 0, new Date()));
            return id;
        } catch (DaoException | SQLiteException e) {
            throw new TaskSaveException("Cannot save task " + taskInfo.getTag(), e);
        }
    }

    public synchronized TaskInfo getTaskInfo(long id) throws TaskStoreException {
        try {
            TaskInfoModel model = databaseHelper.getTaskInfoModelDao().load(id);
            return model == null ? null : gson.fromJson(model.getTaskInfo(), TaskInfo.class);
        } catch (RuntimeException e) {
            throw new TaskStoreException("Cannot read task " + id, e);
        }
    }

    public synchronized TaskStatus getTaskStatus(long id) throws TaskStoreException {
        try {
            TaskStatusModel model = databaseHelper.getTaskStatusModelDao().load(id);
            return model == null ? null : new TaskStatus(model, getTaskInfo(id));
        } catch (DaoException | SQLiteException e) {
            throw new TaskStoreException("Cannot read status of task " + id, e);
        }
    }

    /** Flags a run as started; a flag still set at boot marks a run the process did not finish. */
    public synchronized void markExecuting(long id) {
        try {
            TaskStatusModel status = databaseHelper.getTaskStatusModelDao().load(id);
            if (status != null) {
                status.setIsExecuting(true);
                databaseHelper.getTaskStatusModelDao().insertOrReplace(status);
            }
        } catch (DaoException | SQLiteException e) {
            log.error("Cannot flag task " + id + " as executing", e);
        }
    }

    /** Records a finished run: clears the executing flag, stamps the time, counts failures. */
    public synchronized TaskStatus updateExecutionResult(String tag, boolean successful) throws TaskStoreException {
        long id = TaskInfoUtils.getTaskId(tag);
        TaskStatus status = getTaskStatus(id);
        if (status == null) {
            throw new TaskStoreException("No status for task " + tag, null);
        }
        status.setIsExecuting(false);
        status.setLastExecutedAt(new Date());
        status.setFailureCount(successful ? 0 : status.getFailureCount() + 1);
        try {
            databaseHelper.getTaskStatusModelDao().insertOrReplace(status);
        } catch (DaoException | SQLiteException e) {
            throw new TaskStoreException("Cannot update status of task " + tag, e);
        }
        return status;
    }

    public synchronized void removeTask(long id) {
        try {
            databaseHelper.getTaskStatusModelDao().deleteByKey(id);
            databaseHelper.getTaskInfoModelDao().deleteByKey(id);
        } catch (DaoException | SQLiteException e) {
            log.error("Cannot remove task " + id, e);
        }
    }

    public synchronized void removeAllTasks() {
        databaseHelper.clearAllData();
    }

    public synchronized List<TaskStatus> getTaskStatusList() {
        List<TaskStatus> statuses = new ArrayList<>();
        try {
            for (TaskStatusModel model : databaseHelper.getTaskStatusModelDao().loadAll()) {
                TaskInfo info = null;
                try {
                    info = getTaskInfo(model.getTaskId());
                } catch (TaskStoreException e) {
                    log.debug(e.toString());
                }
                statuses.add(new TaskStatus(model, info));
            }
        } catch (DaoException | SQLiteException e) {
            log.error("Cannot read task statuses", e);
        }
        return statuses;
    }

    /** Statuses keyed by task tag (by id when the task row is gone). */
    public synchronized HashMap<String, TaskStatus> getTaskStatusMap() {
        HashMap<String, TaskStatus> map = new HashMap<>();
        for (TaskStatus status : getTaskStatusList()) {
            map.put(status.getTaskInfo() != null ? status.getTaskInfo().getTag() : String.valueOf(status.getTaskId()), status);
        }
        return map;
    }

    public synchronized long getTaskCount() {
        return databaseHelper.getTaskInfoModelDao().count();
    }

    public void dump(String level) {
        for (TaskStatus status : getTaskStatusList()) {
            log.debug("{}TaskStore::{}", level, status);
        }
    }
}
