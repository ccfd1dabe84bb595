package com.peltara.deviceconfig.internal;

import android.content.Context;

import com.peltara.acron.scheduler.TaskExecutor;
import com.peltara.acron.scheduler.TaskExecutorFactory;
import com.peltara.acron.scheduler.TaskScheduler;
import com.peltara.acron.scheduler.TaskSchedulerAccessor;
import com.peltara.acron.scheduler.task.TaskInfo;
import com.peltara.acron.utils.TaskInfoBuilderFactory;
import com.peltara.androidcommons.util.AndroidVersionUtils;
import com.peltara.commonplatform.Components;
import com.peltara.deviceconfig.DeviceConfigComponent;
import com.peltara.deviceconfig.DeviceConfigScheduler;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.concurrent.TimeUnit;

/**
 * Implementation for DeviceConfigScheduler.
 */
public final class DeviceConfigSchedulerImpl implements DeviceConfigScheduler {

    public final Logger logger = LoggerFactory.getLogger(DeviceConfigScheduler.class);

    /**
     * These come to 120000 ms of retry backoff, an 86400000 ms periodic interval and a 10000 ms
     * maximum latency.
     */
    public static final long RETRY_BACKOFF_MILLIS = TimeUnit.MINUTES.toMillis(2);
    public static final long PERIODIC_INTERVAL_MILLIS = TimeUnit.DAYS.toMillis(1);
    public static final long MAX_LATENCY_MILLIS = TimeUnit.SECONDS.toMillis(10);

    public final TaskSchedulerAccessor schedulerAccessor;
    public final TaskInfoBuilderFactory taskInfoBuilderFactory;
    public final AndroidVersionUtils androidVersionUtils;

    /**
     * DeviceConfigSchedulerImpl constructor
     *
     * @param taskSchedulerAccessor     - instance of the taskSchedulerAccessor used to get a handle to the scheduler of
     *                                  interest.
     * @param taskInfoBuilderFactory    - instance of the taskInfoBuilderFactory used to construct the right kind of
     *                                  TaskInfo.Builder
     * @param androidVersionUtils       - instance of the AndroidVersionUtils used to check the device android version
     */
    public DeviceConfigSchedulerImpl(TaskSchedulerAccessor taskSchedulerAccessor,
                         TaskInfoBuilderFactory taskInfoBuilderFactory,
                         AndroidVersionUtils androidVersionUtils) {
        this.schedulerAccessor = taskSchedulerAccessor;
        this.taskInfoBuilderFactory = taskInfoBuilderFactory;
        this.androidVersionUtils = androidVersionUtils;
    }

    @Override
    public void cancel() {
        // These tags must match the ones passed in schedule() and scheduleImmediate(), or the
        // tasks stay scheduled.
        schedulerAccessor.get().cancel("DeviceConfigScheduler.FETCH_CONFIG_SCHEDULED");
        schedulerAccessor.get().cancel("DeviceConfigScheduler.FETCH_CONFIG_IMMEDIATE");
    }

    @Override
    public void schedule() {
        TaskScheduler taskScheduler = schedulerAccessor.get();
        // The periodic task uses the tag that cancel() removes. Its executor is created through
        // DeviceConfigUpdateFactory.
        TaskInfo.Builder builder = taskInfoBuilderFactory.newTaskInfoBuilder("DeviceConfigScheduler.FETCH_CONFIG_SCHEDULED",
                DeviceConfigUpdateFactory.class)
                .setRequiredNetworkType(1)
                .setBackoffCriteria(RETRY_BACKOFF_MILLIS, 1)
                .setPeriodic(PERIODIC_INTERVAL_MILLIS)
                .setPersisted(true);

        // Above R, this replaces the network type 1 set in the builder chain, so the final value
        // is 0.
        if(androidVersionUtils.isAboveR()) {
            // Do not require network (ie. the task can be scheduled without a network).
            builder.setRequiredNetworkType(0);
        }
        TaskInfo taskInfo = builder.build();

        // Only schedule this task if there isn't already a pending task that has run within the interval
        if (!taskScheduler.isPendingTask(taskInfo)
                || !taskScheduler.isTaskExecutedInInterval(taskInfo, 1.5f)) {
            taskScheduler.schedule(taskInfo);
            logger.debug("Scheduled periodic device config task with interval {} millis",
                    taskInfo.getIntervalMillis());
        } else {
            logger.debug("Periodic device config task is already scheduled and not yet due");
        }
    }

    @Override
    public void scheduleImmediate() {
        TaskInfo.Builder builder = taskInfoBuilderFactory.newTaskInfoBuilder("DeviceConfigScheduler.FETCH_CONFIG_IMMEDIATE",
                DeviceConfigUpdateFactory.class)
                .setRequiredNetworkType(1)
                .setBackoffCriteria(RETRY_BACKOFF_MILLIS, 1);

        // The maximum latency is set only above R. On older versions the immediate task has no
        // latency bound.
        if(androidVersionUtils.isAboveR()) {
            // Bound the delay before the immediate task runs.
            builder.setMaxLatency(MAX_LATENCY_MILLIS);
        }
        // This always schedules, with no pending-task check, unlike schedule().
        schedulerAccessor.get().schedule(builder.build());
        logger.debug("Scheduled immediate device config task");
    }

    /**
     * Each call looks up the updater from DeviceConfigComponent. The context argument is ignored.
     */
    public static class DeviceConfigUpdateFactory implements TaskExecutorFactory {
        @Override
        public TaskExecutor createTaskExecutor(Context context) {
            return Components.from(DeviceConfigComponent.class).deviceConfigUpdater();
        }
    }
}
