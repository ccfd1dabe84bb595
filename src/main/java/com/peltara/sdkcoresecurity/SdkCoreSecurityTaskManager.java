package com.peltara.sdkcoresecurity;

import android.content.Context;

import com.peltara.acron.scheduler.AcronComponent;
import com.peltara.acron.utils.TaskInfoBuilderFactory;
import com.peltara.androidcommons.util.AndroidVersionUtils;
import com.peltara.commonplatform.AndroidComponent;
import com.peltara.commonplatform.Components;
import com.peltara.devicecheckin.DeviceCheckInSchedulerFactory;
import com.peltara.deviceconfig.DeviceConfigScheduler;
import com.peltara.deviceconfig.internal.DeviceConfigSchedulerImpl;
import com.peltara.devicedata.DeviceDataSchedulerFactory;
import com.peltara.riskyconfig.RiskyConfigComponent;
import com.peltara.riskyconfig.RiskyConfigParams;
import com.peltara.sdkcoresecurity.internal.SdkCoreSecurityStartupTaskRegistry;
import com.peltara.sdkcoresecurity.internal.SdkCoreSecurityStartupTaskRegistry.TaskType;
import com.peltara.sdkcoresecurity.internal.riskyconfig.RiskyConfigHolder;

import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Starts the background tasks that the modules registered, each once, and stops them all.
 */
public class SdkCoreSecurityTaskManager {

    private final SdkCoreSecurityStartupTaskRegistry registry;
    private final Set<TaskType> started = EnumSet.noneOf(TaskType.class);

    public SdkCoreSecurityTaskManager(SdkCoreSecurityStartupTaskRegistry registry) {
        this.registry = registry;
    }

    public void initializeAllTasks() {
        initializeTasks(registry.getRegisteredTaskTypes());
    }

    public synchronized void initializeTasks(Set<TaskType> taskTypes) {
        for (TaskType taskType : taskTypes) {
            if (started.add(taskType)) {
                start(taskType);
            }
        }
    }

    public synchronized void stopAllTasks() {
        for (TaskType taskType : started) {
            stop(taskType);
        }
        started.clear();
    }

    /**
     * Schedules the task of the type (risky config: its 3-hourly report, settings observer and local
     * config threats); the other types (policy file fetch, manifests, ping check-in, threat sync)
     * have no scheduled task of their own in the SDK.
     */
    private void start(TaskType taskType) {
        Context context = Components.from(AndroidComponent.class).context();
        switch (taskType) {
            case DEVICE_CONFIG_FETCH:
                deviceConfigScheduler().schedule();
                break;
            case TELEMETRY_DEVICE_CHECK_IN:
                // the check-in timer's gate: one check-in per 20 hours
                new DeviceCheckInSchedulerFactory(context).create().schedulePeriodic(TimeUnit.HOURS.toMillis(20));
                break;
            case TELEMETRY_DEVICE_DATA:
                new DeviceDataSchedulerFactory(context).create().schedulePeriodic();
                break;
            case TELEMETRY_RISKY_CONFIG:
                RiskyConfigHolder riskyConfig = new RiskyConfigHolder();
                riskyConfig.sender.start(RiskyConfigParams.builder().riskyConfigListener(riskyConfig.listener)
                        .periodInMs(RiskyConfigHolder.CHECK_INTERVAL_MILLIS).enableLocalDetection(true).build());
                break;
            default:
                break;
        }
    }

    private void stop(TaskType taskType) {
        Context context = Components.from(AndroidComponent.class).context();
        switch (taskType) {
            case DEVICE_CONFIG_FETCH:
                deviceConfigScheduler().cancel();
                break;
            case TELEMETRY_DEVICE_CHECK_IN:
                new DeviceCheckInSchedulerFactory(context).create().unschedulePeriodic();
                break;
            case TELEMETRY_DEVICE_DATA:
                new DeviceDataSchedulerFactory(context).create().unschedulePeriodic();
                break;
            case TELEMETRY_RISKY_CONFIG:
                Components.from(RiskyConfigComponent.class).riskyConfigSender().stop();
                break;
            default:
                break;
        }
    }

    private static DeviceConfigScheduler deviceConfigScheduler() {
        return new DeviceConfigSchedulerImpl(Components.from(AcronComponent.class).taskSchedulerAccessor(),
                new TaskInfoBuilderFactory(), new AndroidVersionUtils());
    }
}
