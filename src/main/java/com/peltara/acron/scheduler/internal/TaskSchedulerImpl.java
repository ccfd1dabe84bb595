/*
 * Coordinates persisted tasks: scheduleTask saves a task in the TaskStoreImpl, then either
 * broadcasts an execute intent at once when its constraints allow, or hands its status to the
 * TaskBookkeeper. executeTaskById and runTask load a task and pass it to the TaskExecutorPool,
 * which reports back through finishExecution; that method records the outcome, lets the bookkeeper
 * decide the result, and reschedules any copy of the task that was deferred while it ran. Tags map
 * to store ids through TaskInfoUtils.getTaskId. The public entry points lock schedulerLock, while
 * the clean-up, persistence and constraint helpers rely on their callers for locking.
 * onBootComplete persists task state at most once per boot and then prunes invalid, orphaned and
 * neglected tasks.
 */
package com.peltara.acron.scheduler.internal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;

import com.peltara.acron.greendao.TaskStatusModel;
import com.peltara.acron.scheduler.AcronComponent;
import com.peltara.acron.scheduler.ExecutionResult;
import com.peltara.acron.scheduler.TaskExecutorFactory;
import com.peltara.acron.scheduler.task.TaskInfo;
import com.peltara.androidcommons.util.DateUtils;
import com.peltara.androidcommons.wrappers.SystemWrapper;
import com.peltara.commonplatform.Components;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import de.greenrobot.dao.DaoException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public final class TaskSchedulerImpl implements AlarmTaskScheduler, TaskManager {

    public final Logger log = LoggerFactory.getLogger(TaskSchedulerImpl.class);
    /**
     * Monitor held by the scheduling, execution, cancel, boot and dump methods. finishExecution
     * and scheduleTask are called again from inside methods that already hold it, which Java's
     * reentrant monitors allow.
     */
    public final Object schedulerLock = new Object();

    @GuardedBy("mSchedulerLock")
    public final ConcurrentHashMap<String, TaskInfo> executingTasks = new ConcurrentHashMap<>();

    @GuardedBy("mSchedulerLock")
    public final ConcurrentHashMap<String, TaskInfo> deferredTasks = new ConcurrentHashMap<>();
    public final Context context;

    @GuardedBy("mSchedulerLock")
    public final TaskStore taskStore;

    @GuardedBy("mSchedulerLock")
    public final TaskBookkeeper taskBookkeeper;

    @GuardedBy("mSchedulerLock")
    public final TaskExecutorPool executorPool;
    public final TaskResult.TaskResultFactory resultFactory;
    public final AlarmHelper alarmHelper;
    /**
     * Holds last_on_boot_complete_execution_time, which lets onBootComplete tell a fresh boot from
     * a repeated call.
     */
    public final SharedPreferences preferences;
    public final SystemWrapper systemWrapper;

    private static final long MAX_NEGLECTED_TIME_IN_MILLI_SECONDS = TimeUnit.DAYS.toMillis(30L); // 30 days(in millis)

    public TaskSchedulerImpl(Context context,
                             TaskStoreImpl taskStore,
                             TaskBookkeeper taskBookkeeper,
                             TaskExecutorPool executorPool,
                             TaskResult.TaskResultFactory resultFactory,
                             AlarmHelper alarmHelper,
                             SharedPreferences preferences,
                             SystemWrapper systemWrapper) {
        this.context = context;
        this.taskStore = taskStore;
        this.taskBookkeeper = taskBookkeeper;
        this.executorPool = executorPool;
        this.resultFactory = resultFactory;
        this.alarmHelper = alarmHelper;
        this.preferences = preferences;
        this.systemWrapper = systemWrapper;
    }

    /**
     * Builds the default collaborators; the preferences file "AcronRuntime." is opened with mode
     * 0, the private mode.
     */
    public TaskSchedulerImpl(
            SchedulerDependencies schedulerDependencies) {
        this(
                schedulerDependencies.getContext(),
                TaskStoreFactory.getTaskStore(),
                BookkeeperFactory.create(schedulerDependencies.getSchedulerConfig(),
                        schedulerDependencies.getContext()),
                new TaskExecutorPool(schedulerDependencies.getContext()),
                new TaskResult.TaskResultFactory(),
                new AlarmHelper(),
                Components.from(AcronComponent.class)
                        .acronOptions()
                        .getApplicationContext()
                        .getSharedPreferences("AcronRuntime.", 0),
                new SystemWrapper()
        );
    }

    @Override
    public final void onBootComplete() {
        synchronized (schedulerLock) {
            // A missing value reads as 0, so on the very first run any real boot time is later
            // than it.
            long lastOnBootCompleteTime = preferences.getLong("last_on_boot_complete_execution_time", 0L);
            long deviceBootTimeInMillis = systemWrapper.getLastDeviceBootTime();
            boolean completedBoot = false;
            // First run after a boot that happened within the last 5 minutes.
            if (lastOnBootCompleteTime < deviceBootTimeInMillis
                    && DateUtils.isWithinLastXMinutes(deviceBootTimeInMillis, 5)) {
                preferences.edit().putLong("last_on_boot_complete_execution_time", systemWrapper.currentTimeMillis()).apply();
                completedBoot = true;
            }
            if (completedBoot) {
                persistTaskState();
            }
            // Clean-up and the pool's boot handling run on every call, whether or not the state
            // was persisted.
            cleanUpTasks();
            executorPool.onBootComplete();
        }
    }

    @Override
    public final boolean scheduleTask(TaskInfo taskInfo) {
        synchronized (schedulerLock) {
            String tag = taskInfo.getTag();

            // Nothing is saved for a running tag; the stored copy is scheduled by finishExecution,
            // and true is returned even though it has not been scheduled yet.
            if (executingTasks.containsKey(tag)) {
                log.debug("Task currently executing, deferring scheduling until execution finished.");
                deferredTasks.put(tag, taskInfo);
                return true;
            }

            long taskId;
            try {
                taskId = ((TaskStoreImpl) taskStore).saveTask(taskInfo);
            } catch (TaskStore.TaskSaveException ex) {
                log.warn("Scheduler: failed to schedule task ", ex);
                return false;
            }

            // A store result of -1 counts as a failed save.
            if (taskId == -1L) {
                log.warn("Scheduler: failed to save task " + taskInfo.getTag());
                return false;
            }

            boolean constraintsMet = areConstraintsMet(taskInfo);
            // The immediate path sends EXECUTE_TASK with the saved id in TASK_ID and returns
            // without involving the bookkeeper.
            if (constraintsMet) {
                log.debug("Constraints met, immediately executing the task.");
                Intent intent = new Intent("com.peltara.acron.scheduler.internal.action.EXECUTE_TASK");
                intent.putExtra("TASK_ID", taskId);
                alarmHelper.sendIntent(context, intent);
                return true;
            }

            TaskStatus taskStatus = null;
            // The status is read back so the bookkeeper gets the stored record; a store error is
            // only logged and leaves the status null.
            try {
                taskStatus = ((TaskStoreImpl) taskStore).getTaskStatus(taskId);
            } catch (TaskStore.TaskStoreException e) {
                log.debug(e.toString());
            }


            // The task stays saved in the store even when false is returned here.
            if (taskStatus == null || taskStatus.getTaskInfo() == null) {
                log.error("Invalid task status: " + taskStatus);
                return false;
            }

            taskBookkeeper.scheduleTask(taskStatus);
            return true;
        }
    }

    @Override
    public final void executeTaskById(long id) {
        synchronized (schedulerLock) {
            TaskInfo taskInfo = null;
            try {
                taskInfo = ((TaskStoreImpl) taskStore).getTaskInfo(id);
            } catch (TaskStore.TaskStoreException e) {
                log.debug(e.toString());
            }
            if (taskInfo == null) {
                log.warn("Task not found : id " + id);
                taskBookkeeper.onTaskNotFound(null, id);
                return;
            }

            log.trace("IN executeTaskById with id {}, and thread {} ", id, Thread.currentThread().getId());
            executorPool.execute(taskInfo, this);
        }
    }

    @Override
    public final void runTask(String tag) {
        synchronized (schedulerLock) {
            long taskId = TaskInfoUtils.getTaskId(tag);
            TaskInfo taskInfo = null;
            try {
                taskInfo = ((TaskStoreImpl) taskStore).getTaskInfo(taskId);
            } catch (TaskStore.TaskStoreException e) {
                log.debug(e.toString());
            }
            if (taskInfo == null) {
                log.warn("Task not found : tag " + tag);
                taskBookkeeper.onTaskNotFound(tag, taskId);
                return;
            }

            log.trace("IN runTask with id {}, and thread {} ", taskId, Thread.currentThread().getId());
            executorPool.execute(taskInfo, this);
        }
    }

    /**
     * Steps run in order: the tag leaves executingTasks, a result is built, and the store records
     * success or failure. A valid status lets the bookkeeper replace the result; an invalid one or
     * a store error cancels the tag in the bookkeeper. The task is then deleted if the result says
     * so.
     */
    public final TaskResult finishExecution(TaskInfo taskInfo, ExecutionResult executionResult) {
        synchronized (schedulerLock) {
            log.trace("IN finishExecution with taskInfo {}, result {}", taskInfo.getTag(), executionResult);

            String tag = taskInfo.getTag();
            long taskId = taskInfo.getId();
            executingTasks.remove(tag);

            TaskResult taskResult = resultFactory.create(taskInfo, executionResult);
            TaskStatus taskStatus = null;
            TaskStore.TaskStoreException err = null;
            try {
                taskStatus = ((TaskStoreImpl) taskStore).updateExecutionResult(tag, executionResult.isSuccessful());
            } catch (TaskStore.TaskStoreException e1) {
                err = e1;
            }

            if (taskStatus != null && taskStatus.getTaskInfo() != null) {
                taskResult = taskBookkeeper.onTaskExecuted(taskStatus, taskResult);
            } else {
                log.error("Cancelling task tag " + tag + " due to invalid task status: " + taskStatus + "Cause = " + err);
                taskBookkeeper.cancelTask(tag, taskId);
            }

            if (taskResult.removeTask) {
                ((TaskStoreImpl) taskStore).removeTask(taskId);
            }

            // The deferred copy is scheduled only after the tag left executingTasks, so
            // scheduleTask saves it instead of deferring it again; this also runs after any
            // removal above, so a task just deleted can come back as a new save.
            TaskInfo deferredTask = deferredTasks.get(tag);
            if (deferredTask != null) {
                scheduleTask(deferredTask);
                deferredTasks.remove(tag);
            }
            return taskResult;
        }
    }

    @Override
    public final void cancel(String tag) {
        synchronized (schedulerLock) {
            log.debug("Cancelling task. Tag = " + tag);
            long taskId = TaskInfoUtils.getTaskId(tag);
            TaskInfo taskInfo = null;
            try {
                taskInfo = ((TaskStoreImpl) taskStore).getTaskInfo(taskId);
            } catch (TaskStore.TaskStoreException e) {
                log.debug(e.toString());
            }

            if (taskInfo == null) {
                log.debug("Tag not found. id = " + taskId);
                return;
            }

            executorPool.cancel(taskInfo);

            // A running task is first finished as a failure that must not retry, so the store and
            // bookkeeper see a final result before the task is removed.
            if (executingTasks.containsKey(tag)) {
                finishExecution(taskInfo, ExecutionResult.RESULT_FAILURE_REMOVE_AND_NO_RETRY);
                executingTasks.remove(tag);
            }

            ((TaskStoreImpl) taskStore).removeTask(taskId);
            taskBookkeeper.cancelTask(tag, taskId);
        }
    }

    @Override
    public final void cancelAll() {
        synchronized (schedulerLock) {
            log.debug("Cancelling all tasks.");

            // The bookkeeper gets a copy of all stored statuses taken before anything is removed.
            final List<TaskStatus> pendingTasks = new ArrayList<>(getAllTaskStatuses().values());
            taskBookkeeper.cancelTasks(pendingTasks);

            Collection<TaskInfo> taskValues = executingTasks.values();
            // finishExecution removes entries from this map while the loop reads its values view;
            // ConcurrentHashMap's weakly consistent iterator allows this without a
            // ConcurrentModificationException.
            for (TaskInfo taskInfo : taskValues)
                finishExecution(taskInfo, ExecutionResult.RESULT_FAILURE_REMOVE_AND_NO_RETRY);

            executingTasks.clear();

            // Cancel every pending execution.
            for (Future<TaskResult> future : executorPool.futures.values()) {
                // Passing true interrupts futures that are already running, not only those waiting
                // to start.
                future.cancel(true);
            }
            executorPool.futures.clear();

            ((TaskStoreImpl) taskStore).removeAllTasks();
        }
    }

    /**
     * Runs several passes, and each one rereads the status list because the pass before it may
     * have deleted tasks. It takes no lock itself; onBootComplete calls it while holding
     * schedulerLock.
     */
    public final void cleanUpTasks() {
        // Clean up any invalid tasks - tasks without a saved TaskInfo
        List<TaskStatus> tasks = ((TaskStoreImpl) taskStore).getTaskStatusList();
        for (TaskStatus taskStatus : tasks) {
            long id = taskStatus.getTaskId();
            TaskInfo taskInfo = taskStatus.getTaskInfo();
            if (taskInfo == null) {
                log.error("Removing task id " + id + " due to invalid task status: " + taskStatus);
                ((TaskStoreImpl) taskStore).removeTask(id);
            }
        }

        // Clean up tasks with executor factories that don't exist.
        tasks = ((TaskStoreImpl) taskStore).getTaskStatusList();
        for (TaskStatus taskStatus : tasks) {
            long id = taskStatus.getTaskId();
            TaskInfo task = taskStatus.getTaskInfo();
            if (task == null) continue;
            try {
                // The stored name is loaded by reflection; a class that loads but is not a
                // TaskExecutorFactory is removed the same way as one that is missing.
                Class factoryClass = Class.forName(task.getExecutorFactoryClassName());

                // If the executor factory does not exist in the binary, remove the task.
                if (!TaskExecutorFactory.class.isAssignableFrom(factoryClass)) {
                    log.debug("Task has an invalid factory: " + task.getExecutorFactoryClassName());
                    ((TaskStoreImpl) taskStore).removeTask(id);
                }
            } catch (ClassNotFoundException ex) {
                log.debug("Task has an invalid factory: " + task.getExecutorFactoryClassName());
                ((TaskStoreImpl) taskStore).removeTask(id);
            }
        }

        // Mark tasks still flagged as executing as failed executions.
        List<TaskStatus> tasksStatuses = ((TaskStoreImpl) taskStore).getTaskStatusList();
        List<TaskStatus> failedExecutions = new ArrayList<>();
        for (TaskStatus executingTaskStatus : tasksStatuses) {
            TaskInfo taskInfo = executingTaskStatus.getTaskInfo();
            // Only statuses still flagged as executing are handled; each is recorded as a failed
            // run.
            if (taskInfo == null || !executingTaskStatus.getIsExecuting()) continue;

            TaskStatus taskStatus = null;
            try {
                taskStatus = ((TaskStoreImpl) taskStore).updateExecutionResult(
                        taskInfo.getTag(),
                        ExecutionResult.RESULT_FAILURE.isSuccessful());
            } catch (TaskStore.TaskStoreException ex) {
                log.debug("Error cleaning up execution of task tag {}", taskInfo.getTag());
            }
            // If the update threw, a null entry is still added, so onExecutionsFailed can receive
            // nulls.
            failedExecutions.add(taskStatus);
        }

        taskBookkeeper.onExecutionsFailed(failedExecutions);

        // Clean up tasks with no task related log entries.
        if (taskBookkeeper.hasTrackedTasks()) {
            Set<Long> taskLogsId = taskBookkeeper.getTrackedTaskIds();
            Set<Long> taskId = new HashSet<>();
            tasksStatuses = ((TaskStoreImpl) taskStore).getTaskStatusList();
            for (TaskStatus status : tasksStatuses) {
                taskId.add(status.getTaskId());
            }
            taskId.removeAll(taskLogsId);

            for (Long id : taskId)
                ((TaskStoreImpl) taskStore).removeTask(id);
        }

        // Clean up task related log entries which have no task.
        if (taskBookkeeper.hasTrackedTasks()) {
            Set<Long> taskLogsId = taskBookkeeper.getTrackedTaskIds();
            Set<Long> taskId = new HashSet<>();
            tasksStatuses = ((TaskStoreImpl) taskStore).getTaskStatusList();
            for (TaskStatus status : tasksStatuses) {
                taskId.add(status.getTaskId());
            }
            taskLogsId.removeAll(taskId);

            for (Long id : taskLogsId) {
                taskBookkeeper.cancelTask(null, id);
            }
        }

        // Clean up tasks which are neglected
        final List<TaskStatus> allTasks = ((TaskStoreImpl) taskStore).getTaskStatusList();
        for (final TaskStatus taskStatus : allTasks) {
            final TaskInfo taskInfo = taskStatus.getTaskInfo();
            // Tasks without info are skipped here; any that survived the first pass are left for
            // the next clean-up.
            if (taskInfo == null || !isTaskNeglected(taskInfo, taskStatus))
                continue;

            ((TaskStoreImpl) taskStore).removeTask(taskInfo.getId());
        }

    }

    /**
     * Drops every task that has no info or is not marked as persisted, resets the failure count of
     * the remaining tasks to 0, and then lets the bookkeeper restore them from a fresh list.
     */
    public final void persistTaskState() {
        // Retrieve all the tasks.
        List<TaskStatus> tasks = ((TaskStoreImpl) taskStore).getTaskStatusList();

        // Remove tasks that are not marked as persisted.
        List<String> notPersistedTaskTags = new ArrayList<>();
        for (TaskStatus taskStatus : tasks) {
            TaskInfo taskInfo = taskStatus.getTaskInfo();
            long taskId = taskStatus.getTaskId();
            if (taskInfo == null || !taskInfo.isPersisted()) {
                notPersistedTaskTags.add((taskInfo != null) ? taskInfo.getTag() : "taskId: " + taskStatus.getTaskId());
                ((TaskStoreImpl) taskStore).removeTask(taskId);
            }
        }

        if (!notPersistedTaskTags.isEmpty()) {
            log.debug("Remove task as its not marked as persisted. Task Tags {}.", notPersistedTaskTags);
        }

        // Reset failure count for all tasks.
        TaskStoreImpl store = (TaskStoreImpl) taskStore;
        List<TaskStatus> remainingTasks = store.getTaskStatusList();
        for (TaskStatus taskStatus : remainingTasks) {
            // Each write holds the store's own monitor. A failed write is logged, and the loop
            // continues, so the counts of the other tasks are still reset.
            synchronized (store) {
                taskStatus.setFailureCount(0);
                try {
                    store.databaseHelper.getTaskStatusModelDao().insertOrReplaceInTx(new TaskStatusModel[]{taskStatus});
                } catch (DaoException | SQLiteException e) {
                    store.log.error("Exception while saving failure count: unable to open database or database internal error.",
                            e);
                }
            }
        }

        // Hand the remaining tasks to the bookkeeper.
        taskBookkeeper.restoreTasks(((TaskStoreImpl) taskStore).getTaskStatusList());
    }

    /**
     * A task without constraints always passes. Any early or late timing constraint is always
     * listed as unmet, so timed tasks never take scheduleTask's immediate path.
     */
    public final boolean areConstraintsMet(TaskInfo taskInfo) {
        if (!taskInfo.hasConstraints()) {
            return true;
        }

        List<Constraint> constraintsNotMet = new ArrayList<>();
        if (taskInfo.hasEarlyConstraint() || taskInfo.hasLateConstraint()) {
            constraintsNotMet.add(Constraint.TIMING);
        }

        Map<Constraint, Boolean> currentConstraingStates = taskBookkeeper.getConstraintStates();
        if (taskInfo.isRequiresCharging()) {
            // A requirement is added to the list when the bookkeeper's state for it is true; an
            // absent entry counts as false and adds nothing.
            boolean chargingState = currentConstraingStates.containsKey(Constraint.CHARGING) ? currentConstraingStates.get(Constraint.CHARGING) : false;
            if (chargingState) constraintsNotMet.add(Constraint.CHARGING);
        }

        if (taskInfo.isRequiresDeviceIdle()) {
            boolean deviceIdleState = currentConstraingStates.containsKey(Constraint.DEVICE_IDLE) ? currentConstraingStates.get(Constraint.DEVICE_IDLE) : false;
            if (deviceIdleState) constraintsNotMet.add(Constraint.DEVICE_IDLE);
        }

        final int networkType = taskInfo.getNetworkType();
        // Only a non-zero network type is checked, and likewise only a non-zero battery status
        // below.
        if (networkType != 0) {
            boolean networkState = currentConstraingStates.containsKey(Constraint.NETWORK_TYPE) ? currentConstraingStates.get(Constraint.NETWORK_TYPE) : false;
            if (networkState) constraintsNotMet.add(Constraint.NETWORK_TYPE);
        }

        final int batteryStatus = taskInfo.getBatteryStatus();
        if (batteryStatus != 0) {
            boolean batteryState = currentConstraingStates.containsKey(Constraint.BATTERY_STATUS) ? currentConstraingStates.get(Constraint.BATTERY_STATUS) : false;
            if (batteryState) constraintsNotMet.add(Constraint.BATTERY_STATUS);
        }

        log.trace("Unmet constraints: " + constraintsNotMet.toString());
        return constraintsNotMet.isEmpty();
    }

    @Override
    public final TaskStatus getTaskStatus(String tag) {
        TaskStatus taskStatus = null;
        try {
            taskStatus = ((TaskStoreImpl) taskStore).getTaskStatus(
                    TaskInfoUtils.getTaskId(tag));
        } catch (TaskStore.TaskStoreException e) {
            log.debug(e.toString());
        }

        return taskStatus;
    }

    @Override
    public final HashMap getAllTaskStatuses() {
        return ((TaskStoreImpl) taskStore).getTaskStatusMap();
    }

    /**
     * Example: with a maximum gap of 1 hour, the limit is 4 h = 14,400,000 ms; with a gap of 1
     * minute, the 5-minute floor gives 20 min = 1,200,000 ms. The absolute value also flags a
     * last-run time that lies too far in the future, and only a gap strictly above the limit
     * counts.
     */
    public final boolean isTaskNeglected(final TaskInfo taskInfo, final TaskStatus taskStatus) {
        long timeElapsedSinceLastTaskExecution = Math.abs(systemWrapper.currentTimeMillis() - taskStatus.getLastExecutedAt().getTime());
        long neglectedTimeLimit = Math.max(TimeUnit.MINUTES.toMillis(5L), taskInfo.getMaxTimeBetweenExecution()) * 4L;

        boolean isNeglected = timeElapsedSinceLastTaskExecution > neglectedTimeLimit;

        if (isNeglected) {
            log.warn("Remove task {}, because its neglected for {} ms; more than limit of {} ms for this task",
                    taskInfo.getTag(), timeElapsedSinceLastTaskExecution, neglectedTimeLimit);
        }

        return isNeglected;
    }

    /**
     * dumps the internal managers states.
     */
    @Override
    public final void dump(String level) {
        // All sizes and tags are logged under the lock, so the dump reflects one consistent
        // moment.
        synchronized (schedulerLock) {
            log.debug("{}TaskStore::size: {}", level, ((TaskStoreImpl) taskStore).getTaskCount());
            ((TaskStoreImpl) taskStore).dump(level);
            log.debug("{}TaskScheduler.executingTasks::size: {}", level, executingTasks.size());
            for (Map.Entry<String, TaskInfo> x : executingTasks.entrySet()) {
                log.debug("{}TaskScheduler.executingTasks::Tag: {}", level, x.getKey());
            }
            log.debug("{}TaskBookkeeper", level);
            taskBookkeeper.dump(level);
            log.debug("{}TaskExecutorPool", level);
            executorPool.dump(level);
        }
    }
}
