package com.peltara.persistentqueue.internal;

import android.content.Context;

import com.google.gson.Gson;
import com.peltara.acron.scheduler.AcronComponent;
import com.peltara.acron.scheduler.ExecutionParams;
import com.peltara.acron.scheduler.ExecutionResult;
import com.peltara.acron.scheduler.TaskExecutor;
import com.peltara.acron.scheduler.TaskExecutorFactory;
import com.peltara.acron.scheduler.TaskScheduler;
import com.peltara.acron.scheduler.TaskSchedulerAccessor;
import com.peltara.acron.scheduler.internal.TaskInfoBuildWrapper;
import com.peltara.acron.scheduler.task.TaskExtra;
import com.peltara.acron.scheduler.task.TaskInfo;
import com.peltara.androidcommons.AndroidCommonsComponent;
import com.peltara.androidcommons.util.NetworkChecker;
import com.peltara.commonplatform.Components;
import com.peltara.persistentqueue.PersistentQueueComponent;
import com.peltara.persistentqueue.internal.db.RequestDao;
import com.peltara.persistentqueue.internal.db.model.PersistentRequest;
import com.peltara.persistentqueue.internal.listener.PersistentQueueEventListenerMap;
import com.peltara.persistentqueue.internal.serialize.Serializer;
import com.peltara.persistentqueue.internal.serialize.gson.GsonSerializer;
import com.peltara.restclient.LookoutRestClient;
import com.peltara.restclient.LookoutRestClientComponent;
import com.peltara.restclient.LookoutRestClientFactory;
import com.peltara.restclient.LookoutRestException;
import com.peltara.restclient.LookoutRestRequest;
import com.peltara.restclient.LookoutRestResponse;
import com.peltara.restclient.rate.RateLimitException;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * Task executor which:
 *   - takes the items of the queue named in the task extras, oldest first,
 *   - attempts to dispatch each sequentially using the LookoutRestClient,
 *   - deletes them from the queue or reschedules a retry attempt with backoff,
 *     depending on the response,
 *   - and notifies all registered listeners.
 *
 * Scheduling only happens while the rest client supports authenticated Lookout calls.
 */
public final class QueueProcessor implements TaskExecutor {
    public static final Logger logger = LoggerFactory.getLogger(QueueProcessor.class);

    public final LookoutRestClientFactory restClientFactory;
    public final TaskSchedulerAccessor taskSchedulerAccessor;
    public final RequestDao requestDao;
    public final Serializer serializer;
    public final NetworkChecker networkChecker;
    public final TaskInfoBuildWrapper taskInfoBuildWrapper;
    public final PersistentQueueEventListenerMap eventListenerMap;
    public final QueueBuildInfo queueBuildInfo;

    /** Makes request latency expectations flexible by this value, in milliseconds */
    public static final long latencyWindowMillis = TimeUnit.SECONDS.toMillis(10);
    /** Defaults to 15 seconds before the first retry attempt */
    public static final long baseBackoffMillis = TimeUnit.SECONDS.toMillis(15);
    /**
     * Passed to the task scheduler as backoff criteria. Unlike baseBackoffMillis, it plays no part
     * in the delay computed in scheduleQueue.
     */
    public static final long initialBackoffMillis = TimeUnit.MINUTES.toMillis(1);
    /** Upper bound for the scheduling delay */
    public static final long maxBackoffMillis = TimeUnit.MINUTES.toMillis(10);

    public enum DeleteReason {
        reasonSuccess,
        reasonUnableToSerialize,
        reasonNonRetryableFailureCode,
        reasonFailureMilestone,
    }

    public QueueProcessor(Context context) {
        this(Components.from(LookoutRestClientComponent.class).lookoutRestClientFactory(),
                Components.from(AcronComponent.class).taskSchedulerAccessor(),
                new RequestDao(context,
                        new GsonSerializer(new Gson()),
                        Components.from(PersistentQueueComponent.class).providesRequestHandlerGroup()),
                new GsonSerializer(new Gson()),
                new NetworkChecker(context),
                new TaskInfoBuildWrapper(),
                Components.from(PersistentQueueComponent.class).providesPersistentQueueEventListenerMap(),
                new QueueBuildInfo(Components.from(AndroidCommonsComponent.class).buildInfo()));
    }

    public QueueProcessor(LookoutRestClientFactory restClientFactory,
                          TaskSchedulerAccessor taskSchedulerAccessor,
                          RequestDao requestDao,
                          GsonSerializer serializer,
                          NetworkChecker networkChecker,
                          TaskInfoBuildWrapper taskInfoBuildWrapper,
                          PersistentQueueEventListenerMap eventListenerMap,
                          QueueBuildInfo queueBuildInfo) {
        this.restClientFactory = restClientFactory;
        this.taskSchedulerAccessor = taskSchedulerAccessor;
        this.requestDao = requestDao;
        this.serializer = serializer;
        this.networkChecker = networkChecker;
        this.taskInfoBuildWrapper = taskInfoBuildWrapper;
        this.eventListenerMap = eventListenerMap;
        this.queueBuildInfo = queueBuildInfo;
    }

    /**
     * Schedules a {@link QueueProcessor.QueueProcessorFactory} task to run some time in the future, according to the
     * backoff count provided. Scheduled tasks require a network connection.
     *
     * @param queueName the queue to schedule a job for
     * @param backoffCount the number of times, this queue job has been attempted
     */
    public final synchronized void scheduleQueue(String queueName, int backoffCount) {
        // Every schedule for a given queue uses this same task name.
        final String taskName = "prrq_v2_" + queueName;
        final TaskScheduler taskScheduler = taskSchedulerAccessor.get();

        // When authenticated calls are unsupported, nothing is scheduled and the entries stay in
        // the DB until QueueProcessingScheduler runs again.
        if (!restClientFactory.getRestClient().supportsAuthenticatedLookoutCalls()) {
            logger.debug("[persistent-queue] Delaying dispatch: LookoutRestClient does not support authenticated calls");
            return;
        }

        final TaskExtra extra = new TaskExtra();
        extra.putString("queue_name", queueName);

        final int retriesBackedOff = Math.max(0, backoffCount - 1);
        // The delay doubles from baseBackoffMillis per attempt: count 0 gives 0, 1 gives 15 s, 2
        // gives 30 s, 3 gives 60 s, 6 gives 480 s and 7 gives 960 s. Large counts overflow the
        // float scalb to Infinity, which casts to Long.MAX_VALUE. The logged backoff is this
        // uncapped value.
        final long backoffMillis = backoffCount < 1 ? 0 : (long)Math.scalb(baseBackoffMillis, retriesBackedOff);
        // Capped at 600 s, so counts of 7 and above all wait 10 minutes.
        final long delay = Math.min(backoffMillis, maxBackoffMillis);

        // Max latency allows a 10 s window past the minimum; for example, count 3 gives [60000,
        // 70000] ms.
        TaskInfo.Builder builder = new TaskInfo.Builder(taskName, QueueProcessorFactory.class)
                .setMinLatency(delay)
                .setMaxLatency(delay + latencyWindowMillis)
                .setBackoffCriteria(initialBackoffMillis, 1)
                .setRequiredNetworkType(1)
                .setExtras(extra);


        final TaskInfo taskInfo = taskInfoBuildWrapper.build(builder);
        logger.debug(
                "[persistent-queue] Scheduling build={}, queue={}, retriesBackedOff={}, backoff={}, lat=[{},{}]",
                queueBuildInfo.getBuildIdentifer(),
                queueName,
                retriesBackedOff,
                backoffMillis,
                taskInfo.getMinLatencyMillis(),
                taskInfo.getMaxLatencyMillis());
        taskScheduler.schedule(taskInfo);
    }


    @Override
    public final ExecutionResult onRunTask(ExecutionParams executionParams) {
        logger.debug("[persistent-queue] onRunTask");

        final TaskExtra extras = executionParams.getExtras();
        final String queueName = extras.getString("queue_name");

        // A task without a queue name can never make progress, so it is dropped instead of
        // retried.
        if (StringUtils.isEmpty(queueName)) {
            logger.error("[persistent-queue] QueueProcessor received empty queue name");
            return ExecutionResult.RESULT_FAILURE_REMOVE_AND_NO_RETRY;
        }

        // When offline, no entry is read or marked, and any retry is left to the task scheduler.
        if (!networkChecker.isNetworkAvailable()) {
            return ExecutionResult.RESULT_FAILURE;
        }

        final LookoutRestClient restClient = restClientFactory.getRestClient();

        /**
         * Fetch the oldest {@link PersistentRequest} entry within this queue
         */
        PersistentRequest persistentRequest = requestDao.getOldestRequestForQueue(queueName);

        /**
         * Dequeue and perform the requests in this loop until we've either:
         *  - processed every entry of the queue,
         *  - dispatched 10 of them, in which case the queue is rescheduled right away,
         *  - or failed to dispatch one, in which case the queue is rescheduled with backoff
         */

        int processed = 0;
        // Each pass re-reads the oldest entry, so every path below must either delete that entry
        // or break. Otherwise the same entry would be fetched forever.
        for (; persistentRequest != null; persistentRequest = requestDao.getOldestRequestForQueue(queueName)) {
            LookoutRestResponse response = null;

            logger.debug("[persistent-queue] Got next request from queue {}", persistentRequest.toString());

            /**
             * Convert the request back from JSON to LookoutRestRequest; requests that can't be converted are deleted
             */

            final GsonSerializer gsonSerializer = (GsonSerializer) serializer;
            LookoutRestRequest request;
            // The cast above cannot fail, because the constructor accepts only a GsonSerializer. A
            // null from fromJson, such as for the JSON literal null, is handled like a parse
            // error.
            try {
                request = gsonSerializer.gson.fromJson(persistentRequest.serializedJob, LookoutRestRequest.class);
                if (request == null) {
                    throw new Exception("fromJson return null for serializedRequest: " + persistentRequest.serializedJob);
                }
            } catch (Exception e) {
                // Unparseable entries are deleted without notifying listeners, and they do not
                // count toward the batch of 10.
                finishRequest(queueName, persistentRequest, null, null);
                continue;
            }

            try {
                // Only these two exceptions are caught; both leave response null, which takes the
                // retry path. Any other exception escapes onRunTask.
                response = restClient.dispatchRequest(request);
            }
            catch (LookoutRestException | RateLimitException e) {
                logger.warn("[persistent-queue] Unable to dispatch Request [" + queueName + "]: " +
                        e.getMessage(), e);
            }

            /**
             * Record the attempt. If a response below 500 came back, delete the entry and notify listeners,
             * otherwise update the attempt count in the DB and reschedule the queue with backoff.
             */

            persistentRequest.markAttempt();
            // True for any response under 500, including 4xx, and such entries are deleted. A null
            // response or a 5xx keeps the entry and backs off.
            final boolean responseCanRetry = response != null && response.getHttpStatusCode() < 500;

            if (responseCanRetry) {
                finishRequest(queueName, persistentRequest, request, response);
                // Listeners hear about every code under 500, and only after the entry has been
                // deleted.
                eventListenerMap.onRestEvent(queueName, request, response);
                // procrastinate if it's time to do so
                ++processed;
                // After 10 dispatched entries the run ends and the queue is rescheduled with no
                // delay, instead of being drained in one run.
                if (processed >= 10) {
                    scheduleQueue(queueName, 0);
                    break;
                }
            } else {
                logger.warn(
                        "[persistent-queue] Unable to dispatch request id={}, backoffCount={} for queue={}, will retry",
                        persistentRequest.getId(),
                        persistentRequest.getBackoffCount(),
                        queueName);
                // Only this path writes the attempt back to the DB. scheduleQueue then takes its
                // delay from the entry's backoff count after markAttempt.
                requestDao.updatePersistentRequestNumberOfAttempts(persistentRequest);
                scheduleQueue(queueName, persistentRequest.getBackoffCount());
                break;
            }
        }

        logger.debug("[persistent-queue] onRunTask done");
        // Success is returned even after a failed dispatch, because retries come from the task
        // scheduled above, not from this result.
        return ExecutionResult.RESULT_SUCCESS;
    }

    public final void finishRequest(String queueName,
            PersistentRequest persistentRequest,
            LookoutRestRequest request,
            LookoutRestResponse response) {
        DeleteReason deleteReason = DeleteReason.reasonSuccess;
        // The entry is deleted whatever the reason turns out to be.
        requestDao.deleteRequestById(persistentRequest);
        // Precondition: when request is non-null, response must be non-null, since its status code
        // is read. Only codes in [200, 300) count as success; for example, 302 or 404 is logged as
        // non-retryable.
        if (request == null) {
            deleteReason = DeleteReason.reasonUnableToSerialize;
        } else if (!(response.getHttpStatusCode() >= HttpURLConnection.HTTP_OK &&
                response.getHttpStatusCode() < HttpURLConnection.HTTP_MULT_CHOICE)) {
            deleteReason = DeleteReason.reasonNonRetryableFailureCode;
        }

        if (deleteReason != DeleteReason.reasonSuccess) {
            logger.warn(
                    "[persistent-queue] deleting persistent request id={} for queue={}, with error={}",
                    persistentRequest.getId(), queueName, deleteReason);
        } else {
            logger.debug("[persistent-queue] deleted persistent request id={} for queue={}",
                    persistentRequest.getId(), queueName);
        }
    }

    @Override
    public final ExecutionResult onTaskConditionChanged(ExecutionParams executionParams) {
        // Condition changes are not handled.
        return null;
    }

    public static class QueueProcessorFactory implements TaskExecutorFactory {
        @Override
        public final TaskExecutor createTaskExecutor(Context context) {
            return new QueueProcessor(context);
        }
    }
}
