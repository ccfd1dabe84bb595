package com.peltara.workmanagercore.internal;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.GsonBuilder;
import com.peltara.acron.utils.TaskInfoAdapterFactory;
import com.peltara.androidcommons.wrappers.SystemWrapper;
import com.peltara.androidcrypt.secureprefs.SecureSharedPreferences;
import com.peltara.androidcrypt.utils.ObfuscationUtils;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;
import com.peltara.workmanagercore.internal.helper.WorkerHelper;
import com.peltara.workmanagercore.internal.persistence.SharedPreferenceTaskExecutionInfoStore;
import com.peltara.workmanagercore.internal.persistence.SharedPreferencesTaskInfoStore;

import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * BaseWorker takes care of handling logging the common types of duration and context information.
 * It also ensures that no badly behaved plugin can cause the entire Worker
 * scheduling library to crash.
 *
 * Derived classes must:
 * <ul>
 *     <li>override runTask which holds the business logic specific to the derived class.</li>
 *     <li>override getLogTag to improve log messages from BaseWorker</li>
 *     <li>override getTaskTag to build the String that will identify the work in the database</li>
 * </ul>
 */
public abstract class BaseWorker extends Worker {
    public final WorkerParameters workerParameters;

    public final WorkerHelper workerHelper;
    public final Logger logger = LoggerFactory.getLogger(BaseWorker.class);
    public final SystemWrapper systemWrapper;
    public final SharedPreferenceTaskExecutionInfoStore executionInfoStore;
    public final Context context;

    public BaseWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        workerHelper = new WorkerHelper(context);
        // createExecutionInfoStore is final because it runs from this constructor, before any
        // subclass fields are set. An override would see them uninitialised.
        executionInfoStore = createExecutionInfoStore();
        systemWrapper = new SystemWrapper();
        this.workerParameters = workerParams;
        this.context = context;
    }

    /**
     * Get the log tag in a specific format.
     *
     * @return the log tag in a specific format
     */
    public abstract String getLogTag();

    /**
     * Get the unique task tag associated to this WorkManager worker.
     *
     * @return the unique task tag associated to this WorkManager worker
     */
    public abstract String getTaskTag();

    /**
     * The actual work that the Worker should do.
     *
     * @return finished work status
     */
    public abstract Result runTask();

    /**
     * Creates the relevant data store to hold state/execution information about a Task
     * This information is used to inform the base worker's log message
     *
     * @return a fully created Task Execution Info Store
     */
    public final SharedPreferenceTaskExecutionInfoStore createExecutionInfoStore() {
        return new SharedPreferenceTaskExecutionInfoStore(
                getApplicationContext().getSharedPreferences("workmanager_execution_info", Context.MODE_PRIVATE));
    }

    /**
     * The doWork method is implemented in order to:
     * <ol>
     *     <li>Ensure that some basic minimum amount of information is provided for debugging
     *     and development purposes.</li>
     *     <li>Provide a safety net, so that an exception thrown by a task does not crash the scheduler.</li>
     * </ol>
     *
     * @return Uses one of the WorkManager's own results to indicate success or failure for executing
     *         the scheduled work.
     */
    @Override
    public final Result doWork() {

        // The tag is read once so the store is read and updated under the same key.
        String taskTag = getTaskTag();
        // extremely basic logging about the current state of things
        logger.debug(getLogTag());

        // Logging: when did Task run last, and how long ago was that
        long lastTimestamp = executionInfoStore.getLastExecutionTimestamp(taskTag);
        // A timestamp of zero is taken as "no previous run", and the elapsed-time log is skipped.
        if (lastTimestamp != 0L) {
            long millis = systemWrapper.currentTimeMillis() - lastTimestamp;
            String lastDate = new Date(lastTimestamp).toString();
            // Both values are truncated by integer division. For example, 150 minutes ago logs as
            // 150 minutes and 2 hours.
            long minutes = millis / TimeUnit.MINUTES.toMillis(1);
            long hours = millis / TimeUnit.HOURS.toMillis(1);

            logger.debug(String.format(Locale.ENGLISH,
                    "last execution of task at %s, which was %d minutes ago (%d hours ago)",
                    lastDate, minutes, hours));
        }

        // Logging: how many times this task has run before
        int runCount = executionInfoStore.getExecutionCount(taskTag);
        if (runCount != 0) {
            logger.debug(String.format(Locale.ENGLISH, "task has executed %d times before", runCount));
        }

        // how often this should occur
        long intervalMillis = workerParameters.getInputData().getLong("periodicity", 0L);

        if (intervalMillis != 0) {
            // Hours stay fractional here, so a 90-minute period gives 1.5 hours against 90 whole
            // minutes.
            final double hours = (double) intervalMillis / TimeUnit.HOURS.toMillis(1);
            final long minutes = intervalMillis / TimeUnit.MINUTES.toMillis(1);

            logger.debug(String.format("%s minutes (%s hours)", minutes, hours));
        }

        // Logging: The reported environmental constraints and used values
        String string = workerParameters.getInputData().getString("constraints");
        logger.debug("{} network: {} and charging:", getLogTag(), string);

        // bump the various execution information fields in the run store for this work
        executionInfoStore.updateLastExecutionTimestamp(taskTag, systemWrapper.currentTimeMillis());
        // Both updates happen before runTask, so a run that throws or fails still counts as an
        // execution.
        executionInfoStore.incrementExecutionCount(taskTag);

        // set the default return result
        ListenableWorker.Result result = ListenableWorker.Result.success();

        // Any Exception becomes retry. An Error is not caught, but finally still runs
        // handleFailure with the default success result, which cancels nothing.
        try {
            // attempt to run the task as set by the derived class, and bring back that result.
            result = runTask();
        } catch (Exception e) {
            final String message = String.format(
                    "%s An exception occurred while executing WorkManager-scheduled work: %s",
                    getLogTag(),
                    e.getMessage());
            logger.error(message, e);

            // the work is re-run after an exception
            result = ListenableWorker.Result.retry();
        } finally {
            // cancel the work for good if it failed
            handleFailure(result);
        }

        return result;
    }

    /**
     * If something is catastrophically wrong with a Worker, and it doesn't _want_ to stop itself
     * we should cancel it. This will remove all the worker's remnants
     *
     * @param result the result that the worker returned from its runTask method.
     */
    public final void handleFailure(Result result) {
        // Only a failure result cancels the work. Retry and success leave it scheduled.
        if (Result.failure().equals(result)) {
            // the first valid tag, or the first tag if none is valid
            Set<String> tags = getTags();
            String tag = "";
            // The first tag is the fallback when none passes isValidTag. The check below still
            // decides whether anything is cancelled.
            if (tags != null && !tags.isEmpty()) {
                tag = tags.iterator().next();
                for (String candidate : tags) {
                    if (WorkerHelper.isValidTag(candidate)) {
                        tag = candidate;
                        break;
                    }
                }
            }
            if (WorkerHelper.isValidTag(tag)) {
                logger.debug("{}", getLogTag());

                // first, cancel the task in WorkManager's background system
                WorkManager wm = WorkManager.getInstance(getApplicationContext());
                // The tag is used as the unique work name, so only work enqueued under that name
                // is cancelled.
                wm.cancelUniqueWork(tag);

                // also remove it from the task info store
                SharedPreferencesTaskInfoStore taskInfoStore = new SharedPreferencesTaskInfoStore(
                        getApplicationContext().getSharedPreferences("workmanager_task_info", Context.MODE_PRIVATE),
                        new GsonBuilder().registerTypeAdapterFactory(TaskInfoAdapterFactory.create()).create(),
                        new SecureSharedPreferences(
                                context.getSharedPreferences("workmanager_task_info", Context.MODE_PRIVATE),
                                ObfuscationUtils.getInstance()));
                // The plain store and its secure wrapper both use the same workmanager_task_info
                // preferences file.
                taskInfoStore.remove(tag);

                // also, remove it from the execution info store
                executionInfoStore.remove(tag);

                logger.error("Cancelled work {} so it never runs again", getTaskTag());
            }
        }
    }

    /**
     * Logs that the background work was interrupted.
     */
    @Override
    public void onStopped() {
        logger.error("{} Background work was interrupted:  onStopped() was called", getLogTag());
        super.onStopped();
    }
}
