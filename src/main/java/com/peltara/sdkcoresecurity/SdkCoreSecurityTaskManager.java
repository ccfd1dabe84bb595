package com.peltara.sdkcoresecurity;

import android.content.Context;

import com.peltara.acron.scheduler.AcronComponent;
import com.peltara.acron.scheduler.ExecutionParams;
import com.peltara.acron.scheduler.ExecutionResult;
import com.peltara.acron.scheduler.TaskExecutor;
import com.peltara.acron.scheduler.TaskExecutorFactory;
import com.peltara.acron.scheduler.task.TaskInfo;
import com.peltara.acron.utils.TaskInfoBuilderFactory;
import com.peltara.androidcommons.util.AndroidVersionUtils;
import com.peltara.commonplatform.AndroidComponent;
import com.peltara.commonplatform.Components;
import com.peltara.devicecheckin.DeviceCheckInSchedulerFactory;
import com.peltara.deviceconfig.DeviceConfigScheduler;
import com.peltara.deviceconfig.internal.DeviceConfigSchedulerImpl;
import com.peltara.devicedata.DeviceDataSchedulerFactory;
import com.peltara.enrollment.EnrollmentComponent;
import com.peltara.manifestmanagercore.ManifestComponent;
import com.peltara.pingcheckin.PingCheckin;
import com.peltara.policymanager.PolicyManagerComponent;
import com.peltara.policymanager.internal.PolicyDownloader;
import com.peltara.restclient.LookoutRestClientComponent;
import com.peltara.riskyconfig.RiskyConfigComponent;
import com.peltara.riskyconfig.RiskyConfigParams;
import com.peltara.sdkcoresecurity.internal.CheckinDisassociationCallback;
import com.peltara.sdkcoresecurity.internal.SdkCoreSecurityStartupTaskRegistry;
import com.peltara.sdkcoresecurity.internal.SdkCoreSecurityStartupTaskRegistry.TaskType;
import com.peltara.sdkcoresecurity.internal.ThreadPollRunnable;
import com.peltara.sdkcoresecurity.internal.riskyconfig.RiskyConfigHolder;

import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Starts the background tasks that the modules registered, each once, and stops them all.
 */
public class SdkCoreSecurityTaskManager {

    /** The acron tag of a type's periodic task: this prefix and the type's name. */
    public static final String TAG_PREFIX = "SdkCoreSecurityTaskManager.";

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
     * config threats); policy file fetch, manifests, ping check-in and threat sync run daily.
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
            case POLICY_FILE_FETCH:
                schedulePeriodic(taskType, PolicyFileFetchFactory.class);
                break;
            case TELEMETRY_PING_CHECK_IN:
                schedulePeriodic(taskType, PingCheckInFactory.class);
                break;
            case THREAT_SYNC:
                schedulePeriodic(taskType, ThreatSyncFactory.class);
                break;
            case TELEMETRY_MANIFEST:
                schedulePeriodic(taskType, ManifestFactory.class);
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
                Components.from(AcronComponent.class).taskSchedulerAccessor().get().cancel(TAG_PREFIX + taskType.name());
                break;
        }
    }

    private static DeviceConfigScheduler deviceConfigScheduler() {
        return new DeviceConfigSchedulerImpl(Components.from(AcronComponent.class).taskSchedulerAccessor(),
                new TaskInfoBuilderFactory(), new AndroidVersionUtils());
    }

    /** A daily task, as PolicyDownloader's one-day version check; its first run is at once. */
    private static void schedulePeriodic(TaskType taskType, Class<? extends TaskExecutorFactory> factory) {
        Components.from(AcronComponent.class).taskSchedulerAccessor().get().scheduleIfNotPending(
                new TaskInfo.Builder(TAG_PREFIX + taskType.name(), factory).setPeriodic(PolicyDownloader.ONE_DAY_MILLIS)
                        .setBackoffCriteria(DeviceConfigSchedulerImpl.RETRY_BACKOFF_MILLIS, 1).setPersisted(true).build());
    }

    /** An executor whose run succeeds when the work does, and is retried when it fails. */
    private static TaskExecutor executor(BooleanSupplier work) {
        return new TaskExecutor() {
            @Override
            public ExecutionResult onRunTask(ExecutionParams params) {
                return work.getAsBoolean() ? ExecutionResult.RESULT_SUCCESS : ExecutionResult.RESULT_FAILURE;
            }

            @Override
            public ExecutionResult onTaskConditionChanged(ExecutionParams params) {
                return ExecutionResult.RESULT_SUCCESS;
            }
        };
    }

    /** Asks the OTA service for its latest policy version, and installs a newer one. */
    public static class PolicyFileFetchFactory implements TaskExecutorFactory {
        @Override
        public TaskExecutor createTaskExecutor(Context context) {
            return executor(() -> Components.from(PolicyManagerComponent.class).policyManager()
                    .updatePolicyIfAvailable("policy_file_fetch").isSuccessful());
        }
    }

    /** Checks the enrolled device in; the result goes to CheckinDisassociationCallback. */
    public static class PingCheckInFactory implements TaskExecutorFactory {
        @Override
        public TaskExecutor createTaskExecutor(Context context) {
            return executor(() -> {
                String deviceGuid = Components.from(EnrollmentComponent.class).enrollmentDatastore().getDeviceGuid();
                return deviceGuid == null || new PingCheckin(Components.from(LookoutRestClientComponent.class)
                        .lookoutRestClientFactory(), new CheckinDisassociationCallback()).checkIn(deviceGuid);
            });
        }
    }

    /** Polls the threat sync service through ThreatPollManager, as a push or a detection does. */
    public static class ThreatSyncFactory implements TaskExecutorFactory {
        @Override
        public TaskExecutor createTaskExecutor(Context context) {
            return executor(() -> {
                new ThreadPollRunnable().run();
                return true;
            });
        }
    }

    /** Runs the newsroom's investigations again, so changed manifests go out. */
    public static class ManifestFactory implements TaskExecutorFactory {
        @Override
        public TaskExecutor createTaskExecutor(Context context) {
            return executor(() -> {
                Components.from(ManifestComponent.class).newsroomManager().investigateAll();
                return true;
            });
        }
    }
}
