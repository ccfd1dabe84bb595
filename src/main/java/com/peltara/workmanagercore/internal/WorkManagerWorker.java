package com.peltara.workmanagercore.internal;

import android.content.Context;

import androidx.work.Data;
import androidx.work.WorkerParameters;

import com.peltara.acron.scheduler.ExecutionParams;
import com.peltara.acron.scheduler.ExecutionResult;
import com.peltara.acron.scheduler.TaskExecutor;
import com.peltara.acron.scheduler.task.TaskExtra;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;
import com.peltara.workmanagercore.internal.helper.ExecutorClassNotFoundException;
import com.peltara.workmanagercore.internal.helper.ExecutorInstantiationException;
import com.peltara.workmanagercore.internal.helper.ExecutorUnavailableException;
import com.peltara.workmanagercore.internal.helper.WorkerHelper;

import java.util.Map;
import java.util.Set;

/**
 * Runs scheduled tasks through the executor named in the input data.
 */
public class WorkManagerWorker extends BaseWorker {

    /**
     * This field hides BaseWorker's logger, so code in this class logs under WorkManagerWorker.
     */
    public final Logger logger = LoggerFactory.getLogger(WorkManagerWorker.class);


    /**
     * Assigned anew on each runTask and cleared in onStopped.
     */
    public TaskExecutor taskExecutor;

    /**
     * The tag that represents this worker.  Determined at runtime because sometimes a Worker has several tags
     * and only 1 of those tags is of interest to this library.
     *
     */
    public final String taskTag;

    /**
     * Required instantiation for runtime reflection of this class
     *
     * @param context         to access the Android system
     * @param workerParameters to work with the WorkManager library
     */
    public WorkManagerWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
        // Resolved once after super(), so ExecutionParams carries the same tag throughout the run.
        taskTag = getTaskTag();
        logger.debug("{} work of type = {}", getLogTag(), workerParameters.getTags());
    }

    /**
     * handles instantiating an executor and passing data from the worker onto
     * the executor to drive this worker into performing the work desired by the library.
     * <p>
     * Exceptions thrown while instantiating the executor result in a failure;
     * runtime exceptions thrown by the executor result in a retry.
     *
     * @return the result of processing this task.
     */
    @Override
    public final Result runTask() {

        // get the name of the executor class as set during the scheduling of this task.
        Data inputData = getInputData();
        // WorkRequestConverter.buildInputData writes this key. Renaming either side makes every
        // scheduled task fail here.
        String className = inputData.getString("task_executor_factory_class");

        // check that the name is not null or some other empty form
        if (className != null && !className.isEmpty()) {
            // Each setup failure below returns failure. That makes BaseWorker cancel the work and
            // remove its stored info, so these are never retried.
            try {
                // instantiate the executor class via a helper method.
                taskExecutor = workerHelper.createExecutor(className);
                logger.debug("{} instantiated executor", getLogTag());
            } catch (ExecutorClassNotFoundException e) {
                logger.error(String.format("%s %s can't be found.  Perhaps the class was recently renamed?", getLogTag(), className), e);
                return Result.failure();
            } catch (ExecutorInstantiationException e) {
                logger.error(String.format("%s An error occurred while trying to instantiate objects for %s", getLogTag(), className), e);
                return Result.failure();
            } catch (ExecutorUnavailableException e) {
                logger.error(String.format("%s Could not get an executor", getLogTag()), e);
                return Result.failure();
            }
        } else {
            logger.error("{} There was no class name passed to the WorkManagerWorker.  This is really bad", getLogTag());
            return Result.failure();
        }

        // ---- at this point assume that the executor has been instantiated ----

        Result finalStatus = Result.success();

        // convert the input data into task extras that the executor understands
        TaskExtra extra = new TaskExtra();
        // Every value goes through String.valueOf, so longs such as lookout_task_id and
        // periodicity reach the executor as decimal text, e.g. "3600000". The executor class name
        // and the constraints text are passed along too.
        Map<String, Object> keyValueMap = inputData.getKeyValueMap();
        if (!keyValueMap.isEmpty()) {
            for (String key : keyValueMap.keySet()) {
                extra.putString(key, String.valueOf(keyValueMap.get(key)));
            }
        }

        // The executor identifies the task by this tag, not by the WorkManager UUID.
        final ExecutionParams params = new ExecutionParams(taskTag, extra);
        try {

            // the execution result to return after the executor has done its work.
            ExecutionResult executionResult = taskExecutor.onRunTask(params);

            // convert the execution result to a status value
            if (executionResult.shouldRetry()) {
                // Retry is checked first, so a result that asks for both retry and cancel is
                // retried.
                finalStatus = Result.retry();
            } else if (executionResult.shouldCancelSubsequent()) {
                // a failure makes BaseWorker cancel the work
                finalStatus = Result.failure();
            } else {

                // just emit the message that the result was not successful.
                // The WorkManager library does not have a built in mechanism
                // to consider "unsuccessful" work as a failure.
                if (!executionResult.isSuccessful()) {
                    logger.debug("work completed, but was not successful");
                } else {
                    logger.debug("work completed successfully");
                }
                finalStatus = Result.success();
            }
        } catch (RuntimeException re) {
            logger.error(getLogTag() + " A runtime exception occurred: ", re);
            // A runtime exception from the executor retries rather than fails, so it never cancels
            // the work.
            finalStatus = Result.retry();
        }
        return finalStatus;
    }

    /**
     * Picks the first valid tag of this worker, or its first tag if none is valid.
     *
     * @return the task tag, empty if the worker has no tags
     */
    @Override
    public final String getTaskTag() {
        // Tag order follows the Set that getTags returns. The first tag is only the fallback when
        // none is valid.
        Set<String> tags = getTags();
        if (tags != null && !tags.isEmpty()) {
            for (String tag : tags) {
                if (WorkerHelper.isValidTag(tag)) {
                    return tag;
                }
            }
            return tags.iterator().next();
        }
        return "";
    }

    @Override
    public final String getLogTag() {
        return String.format("%s (tag: %s ; UUID: %s)", "[WorkManager]", getTaskTag(), workerParameters.getId());
    }

    @Override
    public final void onStopped() {
        // Drops the executor reference. The next runTask creates a new one.
        taskExecutor = null;
        super.onStopped();
    }
}
