/*
 * Turns each TaskInfo into WorkManager unique work named by the task tag, and records the
 * scheduled configuration in taskInfoStore and execution data in executionInfoStore, both keyed by
 * the same tag. A periodic task also gets a companion one-time request under the tag plus the
 * ".___initial_one_off" suffix. The cancel paths remove both names and both store entries. Pending
 * checks block on WorkManager's unique-work query and, in isPendingTask, also compare the stored
 * configuration. schedule catches every exception and only logs it.
 */
package com.peltara.workmanagercore.internal;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.peltara.acron.scheduler.TaskScheduler;
import com.peltara.acron.scheduler.internal.TaskInfoUtils;
import com.peltara.acron.scheduler.task.TaskInfo;
import com.peltara.androidcommons.wrappers.SystemWrapper;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;
import com.peltara.workmanagercore.WorkManagerFactory;
import com.peltara.workmanagercore.internal.persistence.TaskExecutionInfoStore;
import com.peltara.workmanagercore.internal.persistence.TaskInfoStore;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Schedules and cancels WorkManager tasks.
 */
public final class WorkManagerScheduler implements TaskScheduler {
    public final Logger logger = LoggerFactory.getLogger(WorkManagerScheduler.class);
    public final WorkRequestConverter requestConverter;
    public final WorkManagerFactory workManagerFactory;
    /**
     * Holds the last configuration scheduled under each tag; isPendingTask compares callers'
     * TaskInfo against it.
     */
    public final TaskInfoStore taskInfoStore;
    /**
     * Keyed by tag; schedule resets the execution count, and the interval checks read the last
     * execution timestamp from it.
     */
    public final TaskExecutionInfoStore executionInfoStore;
    public final SystemWrapper systemWrapper;

    public WorkManagerScheduler(
            WorkRequestConverter requestConverter,
            WorkManagerFactory workManagerFactory,
            TaskInfoStore taskInfoStore,
            TaskExecutionInfoStore executionInfoStore,
            SystemWrapper systemWrapper) {
        this.requestConverter = requestConverter;
        this.workManagerFactory = workManagerFactory;
        this.taskInfoStore = taskInfoStore;
        this.executionInfoStore = executionInfoStore;
        this.systemWrapper = systemWrapper;
    }

    @Override
    public final void schedule(final TaskInfo taskInfo) {
        try {
            // Blocks the calling thread until WorkManager answers; a failure here reaches the
            // outer catch before anything is enqueued or stored.
            final Future<List<WorkInfo>> workInfosFuture =
                    workManagerFactory.get().getWorkInfosForUniqueWork(taskInfo.getTag());
            final List<WorkInfo> workInfos = workInfosFuture.get();

            if (workInfos != null && !workInfos.isEmpty()) {
                // Only the first WorkInfo's state is examined. A pending one-off task returns
                // before the stores are touched, so its stored config and execution count stay as
                // they were.
                if (isRunningOrEnqueued(workInfos) && !taskInfo.isPeriodic()) {
                    // A OneOff task that is already running or enqueued is not enqueued again
                    return;
                } else if (isRunningOrEnqueued(workInfos) && taskInfo.isPeriodic()) {
                    // Enqueueing a periodic task replaces the existing periodic worker
                    logger.error(
                            "{} Scheduling periodic task {} on top of an "
                                    + "existing periodic task.  This is unexpected and should be "
                                    + "addressed in the codebase to explicitly cancel the scheduled task first",
                            "[WorkManager]",
                            taskInfo.getTag());
                }
            }

            // Periodic tasks get an initial one-off work request enqueued before the periodic one.
            enqueueInitialOneOff(taskInfo);
            // Both enqueue paths use REPLACE, so any work already under this tag is replaced
            // rather than kept alongside.
            enqueueTask(taskInfo);

            // The store is updated only after both enqueues return; if either throws, the
            // previously stored config remains.
            taskInfoStore.save(taskInfo.getTag(), taskInfo);
            executionInfoStore.resetExecutionCount(taskInfo.getTag());
            logScheduling(taskInfo);
        } catch (Exception ex) {
            // Because the catch covers Exception, callers of schedule never learn that scheduling
            // failed.
            logger.error("Couldn't schedule task " + taskInfo.getTag(), ex);
        }
    }

    @Override
    public final boolean scheduleImmediately(TaskInfo info) {
        // Returns true even when schedule skipped an already pending one-off task or logged a
        // failure.
        schedule(info);
        // Whether the task actually ran immediately is not checked
        return true;
    }

    @Override
    public final void cancel(final String tag) {
        workManagerFactory.get().cancelUniqueWork(tag);
        // Cancels the companion one-off name whether or not the task was periodic, so the suffix
        // must match enqueueInitialOneOff.
        workManagerFactory.get().cancelUniqueWork(tag + ".___initial_one_off");
        taskInfoStore.remove(tag);
        executionInfoStore.remove(tag);
    }

    @Override
    public final void cancelAll() {
        // Cancels all work known to this WorkManager instance, not only work enqueued by this
        // scheduler.
        workManagerFactory.get().cancelAllWork();
        taskInfoStore.clearStore();
        executionInfoStore.clearStore();
    }

    @Override
    public final boolean isPendingTask(final TaskInfo taskInfo) {
        // A task is pending when:
        // 1) WorkManager reports it as running or enqueued
        // AND
        // 2) The task configuration saved in the store matches the given one.
        boolean isPendingInWorkManager = isTagPending(taskInfo.getTag());
        // Both checks always run, so this call blocks on WorkManager even when the config would
        // not match.
        boolean configMatches =
                TaskInfoUtils.hasMatchingConfig(taskInfo, taskInfoStore.get(taskInfo.getTag()));
        return isPendingInWorkManager && configMatches;
    }

    @Override
    public final boolean safelyCancelPending(String tag) {
        boolean isTaskCancelled = false;
        // Store entries are removed before the pending check, so they are gone even when the
        // method returns false.
        taskInfoStore.remove(tag);
        executionInfoStore.remove(tag);

        // Cancel the task only if WorkManager reports it as running or enqueued
        if (isTagPending(tag)) {
            workManagerFactory.get().cancelUniqueWork(tag);
            workManagerFactory.get().cancelUniqueWork(tag + ".___initial_one_off");
            isTaskCancelled = true;
        }
        return isTaskCancelled;
    }

    @Override
    public final void dump(String tag) {
        // Nothing to dump for WorkManager
    }

    @Override
    public final synchronized long getLastExecutedTimestamp(String tag) {
        // Synchronized on this scheduler, as is isTaskExecutedInInterval, which calls it
        // re-entrantly.
        return executionInfoStore.getLastExecutionTimestamp(tag);
    }

    @Override
    public final synchronized boolean isTaskExecutedInInterval(TaskInfo taskInfo, float percentOfInterval) {
        long lastExecutionTimestamp = getLastExecutedTimestamp(taskInfo.getTag());
        // Example: a max interval of 3600000 ms with percentOfInterval 0.5 gives a threshold of
        // 1800000. A task last run 1000000 ms ago returns true. Math.abs also treats a timestamp
        // in the future by its distance, and the cast truncates the fractional product.
        return Math.abs(System.currentTimeMillis() - lastExecutionTimestamp)
                < (long) (taskInfo.getMaxTimeBetweenExecution() * percentOfInterval);
    }

    @Override
    public final void scheduleIfNotPending(final TaskInfo taskInfo) {
        // A task whose stored config differs is rescheduled even if WorkManager still has it
        // queued; REPLACE then swaps the old work out.
        if (!isPendingTask(taskInfo)) {
            schedule(taskInfo);
        }
    }

    /**
     * Blocks on the query and returns false both when the work is not pending and when the query
     * fails or is interrupted.
     */
    public final boolean isTagPending(final String tag) {
        final Future<List<WorkInfo>> workInfosFuture =
                workManagerFactory.get().getWorkInfosForUniqueWork(tag);
        try {
            final List<WorkInfo> workInfos = workInfosFuture.get();
            if (isRunningOrEnqueued(workInfos)) {
                return true;
            }
        } catch (ExecutionException ex) {
            logger.error("{} {} Couldn't fetch the pending state of task", "[WorkManager]", tag, ex);
        } catch (InterruptedException ex) {
            logger.error(
                    "{} {} Interruption in fetching the pending state of task",
                    "[WorkManager]",
                    tag,
                    ex);
        }
        return false;
    }

    /**
     * A null or empty list is not pending; otherwise only element 0 decides.
     */
    public static boolean isRunningOrEnqueued(final List<WorkInfo> workInfos) {
        if (workInfos != null && !workInfos.isEmpty()) {
            List<WorkInfo.State> statesToCheck =
                    Arrays.asList(WorkInfo.State.RUNNING, WorkInfo.State.ENQUEUED);
            // Any other state, such as BLOCKED, SUCCEEDED, FAILED or CANCELLED, counts as not
            // pending.
            return statesToCheck.contains(workInfos.get(0).getState());
        }
        return false;
    }

    /**
     * Enqueues a one-off work request ahead of a periodic task.
     */
    public final void enqueueInitialOneOff(final TaskInfo taskInfo) {
        // One-off tasks need no companion request; their single request is built in enqueueTask.
        if (!taskInfo.isPeriodic()) {
            return;
        }

        // The cancel and safelyCancelPending methods build the same name, so changing this suffix
        // leaves companion requests uncancelled.
        final String TAG = taskInfo.getTag() + ".___initial_one_off";
        final WorkManager workManager = workManagerFactory.get();

        final OneTimeWorkRequest.Builder builder =
                new OneTimeWorkRequest.Builder(WorkManagerWorker.class);
        // Unlike the one-off path in enqueueTask, no initial delay is set, so this request can run
        // as soon as its constraints are met. It shares the periodic task's input data, backoff
        // and constraints.
        builder.setBackoffCriteria(
                        requestConverter.getBackoffPolicy(taskInfo.getBackoffPolicy()),
                        taskInfo.getInitialBackoffMillis(),
                        TimeUnit.MILLISECONDS)
                .setInputData(requestConverter.buildInputData(taskInfo))
                .addTag(TAG)
                .setConstraints(requestConverter.buildConstraints(taskInfo));
        final OneTimeWorkRequest firstWork = builder.build();

        // REPLACE means rescheduling a periodic task also replaces any earlier companion request.
        workManager.enqueueUniqueWork(TAG, ExistingWorkPolicy.REPLACE, firstWork);
    }

    /**
     * Enqueues a task to run as a WorkRequest with WorkManager.
     *
     * @param taskInfo Task and its schedule.
     */
    public final void enqueueTask(TaskInfo taskInfo) {
        if (taskInfo.isPeriodic()) {
            // Interval, constraints and input data for the periodic request are all derived by
            // requestConverter.
            PeriodicWorkRequest work = requestConverter.toPeriodicWorkRequest(taskInfo);

            workManagerFactory
                    .get()
                    .enqueueUniquePeriodicWork(
                            taskInfo.getTag(), ExistingPeriodicWorkPolicy.REPLACE, work);
        } else {
            WorkManager workManager = workManagerFactory.get();
            OneTimeWorkRequest.Builder builder =
                    new OneTimeWorkRequest.Builder(WorkManagerWorker.class);
            // The minimum latency becomes the initial delay. The tag serves as both the unique
            // work name and the work tag, which getWorkInfosForUniqueWork relies on.
            builder.setInitialDelay(taskInfo.getMinLatencyMillis(), TimeUnit.MILLISECONDS)
                    .setBackoffCriteria(
                            requestConverter.getBackoffPolicy(taskInfo.getBackoffPolicy()),
                            taskInfo.getInitialBackoffMillis(),
                            TimeUnit.MILLISECONDS)
                    .setInputData(requestConverter.buildInputData(taskInfo))
                    .addTag(taskInfo.getTag())
                    .setConstraints(requestConverter.buildConstraints(taskInfo));
            OneTimeWorkRequest work = builder.build();
            workManager.enqueueUniqueWork(taskInfo.getTag(), ExistingWorkPolicy.REPLACE, work);
        }
    }

    public final void logScheduling(TaskInfo taskInfo) {
        // The scheduling description is built but not written anywhere
        String message = taskInfo.getIntervalMillis() / TimeUnit.MINUTES.toMillis(1) + " minutes. ";
        // Example: an interval of 900000 ms gives "15 minutes. ". A one-off task with a min
        // latency of 300000 ms instead gives "in about 5 minutes at" followed by the current time
        // plus 300000 ms. Integer division truncates, so 90000 ms reads as 1 minute.
        if (!taskInfo.isPeriodic() && taskInfo.getMinLatencyMillis() != 0) {
            long minLatencyTimeMillis =
                    systemWrapper.currentTimeMillis() + taskInfo.getMinLatencyMillis();
            message =
                    String.format(
                            "in about %s minutes at %s.",
                            taskInfo.getMinLatencyMillis() / TimeUnit.MINUTES.toMillis(1),
                            new Date(minLatencyTimeMillis).toString());
        }
    }
}
