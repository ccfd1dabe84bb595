/*
 * Every four hours, this periodic task asks the request DAO for its queue names and passes each
 * one to QueueProcessor.scheduleQueue with a backoff count of zero. The static TaskInfo registers
 * the task under a fixed name. The scheduler reaches the task through the nested factory, which
 * builds a fresh executor from a Context. The context constructor wires in platform components,
 * while the three-argument constructor takes every dependency directly.
 */
package com.peltara.persistentqueue.internal;

import android.content.Context;

import com.google.gson.Gson;
import com.peltara.acron.scheduler.AcronComponent;
import com.peltara.acron.scheduler.ExecutionParams;
import com.peltara.acron.scheduler.ExecutionResult;
import com.peltara.acron.scheduler.TaskExecutor;
import com.peltara.acron.scheduler.TaskExecutorFactory;
import com.peltara.acron.scheduler.TaskSchedulerAccessor;
import com.peltara.acron.scheduler.task.TaskInfo;
import com.peltara.commonplatform.Components;
import com.peltara.persistentqueue.PersistentQueueComponent;
import com.peltara.persistentqueue.internal.db.RequestDao;
import com.peltara.persistentqueue.internal.serialize.gson.GsonSerializer;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.concurrent.TimeUnit;

/**
 * Periodic task that schedules a QueueProcessor task for every queue that has one or more
 * pending entries in the request table.
 */
public final class QueueProcessingScheduler implements TaskExecutor {
    public final Logger logger = LoggerFactory.getLogger(QueueProcessingScheduler.class);

    public static final TaskInfo periodicTaskInfo;
    static {
        // Four hours is 14,400,000 ms, and this is the period between runs.
        final long PROCESSING_INTERVAL = TimeUnit.HOURS.toMillis(4);

        // The scheduler creates executors through the nested factory class, not by calling a
        // constructor itself.
        periodicTaskInfo = new TaskInfo.Builder("queue_processor_starter",
                QueueProcessingSchedulerFactory.class)
                .setPeriodic(PROCESSING_INTERVAL)
                .build();
    }

    public final TaskSchedulerAccessor taskSchedulerAccessor;
    public final QueueProcessor queueProcessor;
    public final RequestDao requestDao;

    public QueueProcessingScheduler(Context context) {
        // The scheduler accessor and request handler group come from platform components, and this
        // instance builds its own RequestDao and QueueProcessor.
        this(Components.from(AcronComponent.class).taskSchedulerAccessor(),
                new RequestDao(context,
                        new GsonSerializer(new Gson()),
                        Components.from(PersistentQueueComponent.class).providesRequestHandlerGroup()),
                new QueueProcessor(context));
    }

    public QueueProcessingScheduler(TaskSchedulerAccessor taskSchedulerAccessor,
                                    RequestDao requestDao,
                                    QueueProcessor queueProcessor) {
        this.taskSchedulerAccessor = taskSchedulerAccessor;
        this.requestDao = requestDao;
        this.queueProcessor = queueProcessor;
    }

    @Override
    public final ExecutionResult onRunTask(ExecutionParams executionParams) {
        logger.debug("[persistent-queue] QueueProcessingScheduler attempting to schedule all non-empty queues");
        for (String queueName : requestDao.getQueueNames()) {
            // A backoff count of 0 gives a zero delay with a 10-second latency window.
            // scheduleQueue returns without scheduling anything while the rest client lacks
            // support for authenticated calls.
            queueProcessor.scheduleQueue(queueName, 0);
        }

        // Success is reported even when no queue names came back or none got scheduled.
        return ExecutionResult.RESULT_SUCCESS;
    }

    @Override
    public final ExecutionResult onTaskConditionChanged(ExecutionParams executionParams) {
        return null;
    }

    public static class QueueProcessingSchedulerFactory implements TaskExecutorFactory {
        @Override
        public final TaskExecutor createTaskExecutor(Context context) {
            // Each run builds a new instance, so its DAO and processor are recreated from the
            // context.
            return new QueueProcessingScheduler(context);
        }
    }
}
