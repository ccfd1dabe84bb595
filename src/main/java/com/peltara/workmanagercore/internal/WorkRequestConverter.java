package com.peltara.workmanagercore.internal;

import android.os.Build;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;

import com.peltara.acron.scheduler.task.TaskExtra;
import com.peltara.acron.scheduler.task.TaskInfo;
import com.peltara.androidcommons.wrappers.BuildWrapper;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.concurrent.TimeUnit;

/**
 * WorkRequestConverter converts a generic scheduling task into a WorkRequest object by responding to
 * each aspect of the generic library's TaskInfo construct with corresponding behavior in WorkManager constructs.
 * This includes information as basic as tags, to more complex information like constraints, back off policy, etc.
 */
public class WorkRequestConverter {
    public static final Logger logger = LoggerFactory.getLogger(WorkRequestConverter.class);

    public final BuildWrapper buildWrapper;

    public WorkRequestConverter(BuildWrapper buildWrapper) {
        this.buildWrapper = buildWrapper;
    }

    /**
     * Converts a task info into a periodic work request.
     *
     * @param info the libraries generic task scheduling construct
     * @return fully built work request
     */
    public PeriodicWorkRequest toPeriodicWorkRequest(TaskInfo info) {

        long periodMillis = info.getIntervalMillis();

        TimeUnit timeUnit = TimeUnit.MILLISECONDS;

        // without a minimum latency, the flex interval is a small fraction of the period,
        // which grows for shorter periods
        long breakoutFraction;

        // Flex in parts per thousand of the period: 12 for one day or more, 14 from 12 hours, 18
        // from 6 hours, 22 below 6 hours.
        if (periodMillis < TimeUnit.DAYS.toMillis(1)) {
            if (periodMillis >= TimeUnit.HOURS.toMillis(12)) {
                breakoutFraction = 14;
            } else if (periodMillis >= TimeUnit.HOURS.toMillis(6)) {
                breakoutFraction = 18;
            } else {
                breakoutFraction = 22;
            }
        } else {
            breakoutFraction = 12;
        }

        long minLatencyMillis = info.getMinLatencyMillis();
        if (minLatencyMillis == 0) {
            long value = info.getIntervalMillis() * breakoutFraction;
            // Multiply before dividing so precision is kept. A one-day period gives 86,400,000 *
            // 12 / 1000 = 1,036,800 ms, about 17 minutes. Six hours gives 21,600,000 * 18 / 1000 =
            // 388,800 ms.
            minLatencyMillis = value / 1000;
        }

        // The fourth and fifth arguments are the flex interval, so the work may run only in the
        // last minLatencyMillis of each period.
        PeriodicWorkRequest.Builder builder =
                new PeriodicWorkRequest.Builder(WorkManagerWorker.class,
                        periodMillis,
                        timeUnit,
                        minLatencyMillis,
                        timeUnit)
                        .setBackoffCriteria(getBackoffPolicy(info.getBackoffPolicy()),
                                info.getInitialBackoffMillis(),
                                TimeUnit.MILLISECONDS)
                        .setInputData(buildInputData(info))
                        .addTag(info.getTag());

        // buildInputData builds the constraints again from the same TaskInfo. The logged text
        // matches only because both come from one info.
        builder.setConstraints(buildConstraints(info));

        return builder.build();
    }

    /**
     * Builds input data to be used by the WorkManagerWorker class.
     *
     * @param info generic scheduling construct that defines the work request
     * @return Data object that will be used when the work manager worker runs.
     */
    public final Data buildInputData(TaskInfo info) {
        Data.Builder dataBuilder = new Data.Builder();

        // the extras are stored as strings
        TaskExtra extra = info.getExtras();
        if (!extra.isEmpty()) {
            for (String key : extra.keySet()) {
                // The fixed keys below are put after the extras, so an extra named
                // task_executor_factory_class, constraints, lookout_task_id or periodicity is
                // overwritten.
                dataBuilder.putString(key, extra.getString(key));
            }
        }

        // the executor factory that the running Worker instantiates
        dataBuilder.putString("task_executor_factory_class", info.getExecutorFactoryClassName());

        // convert the Constraints into a String so it can be stored and translated by the running Worker
        StringBuilder sb = new StringBuilder();
        Constraints constraints = buildConstraints(info);
        // BaseWorker logs this text as is under the "constraints" key.
        sb.append("Network: " + constraints.getRequiredNetworkType().toString());
        if (constraints.requiresCharging()) {
            sb.append(" Charging");
        }

        if (constraints.requiresBatteryNotLow()) {
            sb.append(" BatteryNotLow");
        }

        if (constraints.requiresStorageNotLow()) {
            sb.append(" StorageNotLow");
        }

        if (constraints.requiresDeviceIdle()) {
            sb.append(" DeviceIdle");
        }
        dataBuilder.putString("constraints", sb.toString());

        // the generic scheduling library's primary key
        dataBuilder.putLong("lookout_task_id", info.getId());


        // periodicity is useful for debugging through logs
        if (info.isPeriodic()) {
            // Only periodic tasks get this key. BaseWorker reads it with a default of 0, which
            // skips its periodicity step.
            dataBuilder.putLong("periodicity", info.getIntervalMillis());
        }
        return dataBuilder.build();
    }

    /**
     * Converts the generic back off policy to a work manager constant.
     *
     * @param policyFromGeneric back off policy defined from generic API.
     * @return back off policy for work manager.
     */
    public BackoffPolicy getBackoffPolicy(int policyFromGeneric) {
        // 0 maps to linear. Every other value, including unknown ones, maps to exponential.
        if (policyFromGeneric == 0) {
            return BackoffPolicy.LINEAR;
        } else {
            return BackoffPolicy.EXPONENTIAL;
        }
    }

    /**
     * Converts generic constraints into WorkManager specific constraints.
     *
     * @param task the specification for this work request.
     * @return translated constraints construct.
     */
    public final Constraints buildConstraints(TaskInfo task) {
        Constraints.Builder builder =
                new Constraints.Builder()
                        .setRequiresCharging(task.isRequiresCharging())
                        .setRequiresBatteryNotLow(task.getBatteryStatus() == 1);

        // map the generic network type onto WorkManager's network type
        switch (task.getNetworkType()) {
            // 1 maps to CONNECTED and 2 to UNMETERED. Anything else maps to NOT_REQUIRED, so an
            // unknown type drops the network requirement.
            case 1:
                builder.setRequiredNetworkType(NetworkType.CONNECTED);
                break;
            case 2:
                builder.setRequiredNetworkType(NetworkType.UNMETERED);
                break;
            default:
                builder.setRequiredNetworkType(NetworkType.NOT_REQUIRED);
                break;
        }


        // The device-idle constraint is applied only from API 23 (M). Below that it is left out
        // without any log.
        if (buildWrapper.getSdkInt() >= Build.VERSION_CODES.M) {
            builder.setRequiresDeviceIdle(task.isRequiresDeviceIdle());
        }

        // WorkManager cannot cancel work that runs late, so the late constraint is ignored
        if (task.hasLateConstraint() && task.getMaxLatencyMillis() > 0) {
            logger.debug("late constraint is being ignored for work tagged {}", task.getId());
        }
        return builder.build();
    }
}
