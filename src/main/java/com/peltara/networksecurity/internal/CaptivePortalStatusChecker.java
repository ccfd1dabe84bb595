/*
 * Runs as a scheduled task that checks for a captive portal and passes the result to the network
 * security module's state machine. The Factory builds it with a randomly chosen probe, a
 * JobScheduler around the scheduler accessor and an AppContextHolder. It returns null instead when
 * the module is not running. Each run records a periodic-check trigger, probes and reports the
 * result. Once no portal is seen, it cancels the periodic schedule. A detected portal or an I/O
 * error returns failure without cancelling anything.
 */
package com.peltara.networksecurity.internal;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.peltara.acron.scheduler.AcronComponent;
import com.peltara.acron.scheduler.ExecutionParams;
import com.peltara.acron.scheduler.ExecutionResult;
import com.peltara.acron.scheduler.TaskExecutor;
import com.peltara.acron.scheduler.TaskExecutorFactory;
import com.peltara.commonplatform.Components;
import com.peltara.networksecurity.network.captiveportal.AbstractCaptivePortalProbe;
import com.peltara.networksecurity.network.captiveportal.CaptivePortalCheckTrigger;
import com.peltara.networksecurity.network.captiveportal.CaptivePortalChecker;
import com.peltara.networksecurity.network.captiveportal.CaptivePortalProbeSelector;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Random;

public final class CaptivePortalStatusChecker implements TaskExecutor {
    public static final Logger LOGGER = LoggerFactory.getLogger(CaptivePortalStatusChecker.class);

    public static class Factory implements TaskExecutorFactory {
        @Override
        public final TaskExecutor createTaskExecutor(Context context) {
            final NetworkSecurityModule securityManager;
            synchronized (NetworkSecurityModule.class) {
                securityManager = NetworkSecurityModule.INSTANCE;
            }
            // pick one of the probe types at random
            final Random random = new SecureRandom();
            // Picks a probe type uniformly. With 3 ProbeType values, nextInt(3) gives index 0, 1
            // or 2, and create() builds that probe.
            final CaptivePortalChecker captivePortalChecker = CaptivePortalProbeSelector.ProbeType.values()[
                    random.nextInt(CaptivePortalProbeSelector.ProbeType.values().length)].create();

            final JobScheduler taskSchedulerHandle = new JobScheduler(Components.from(AcronComponent.class)
                    .taskSchedulerAccessor());
            final AppContextHolder mTriggerTracker = new AppContextHolder(context);

            return create(securityManager, captivePortalChecker, taskSchedulerHandle,
                    mTriggerTracker);
        }

        /**
         * Returns null rather than a checker when the module is not running, so callers must
         * accept a null executor.
         */
        @Nullable
        public static CaptivePortalStatusChecker create(@NonNull NetworkSecurityModule securityModule,
                @NonNull CaptivePortalChecker captivePortalChecker,
                @NonNull JobScheduler taskScheduler,
                @NonNull AppContextHolder appContextHolder) {
            // the running flag is guarded by the module's monitor
            final boolean running;
            // running is read under the module's own monitor. NetworkSecurityService holds the
            // same lock when it sets running to true.
            synchronized (securityModule) {
                running = securityModule.running;
            }
            if (!running) {
                LOGGER.warn("Skipping Captive portal scheduled check because MITM is not enabled");
                return null;
            }

            return new CaptivePortalStatusChecker(securityModule, captivePortalChecker,
                    taskScheduler, appContextHolder);
        }
    }

    @NonNull
    public final NetworkSecurityModule securityManager;
    @NonNull
    public final CaptivePortalChecker captivePortalChecker;
    @NonNull
    public final JobScheduler taskSchedulerHandle;
    @NonNull
    public final AppContextHolder triggerTracker;

    public CaptivePortalStatusChecker(@NonNull NetworkSecurityModule securityManager,
            @NonNull CaptivePortalChecker captivePortalChecker,
            @NonNull JobScheduler taskSchedulerHandle,
            @NonNull AppContextHolder triggerTracker){
        this.securityManager = securityManager;
        this.captivePortalChecker = captivePortalChecker;
        this.taskSchedulerHandle = taskSchedulerHandle;
        this.triggerTracker = triggerTracker;
    }

    @NonNull
    @Override
    public final ExecutionResult onRunTask(@Nullable ExecutionParams executionParams) {
        // The trigger is recorded before probing, so it is tracked even when the probe then fails.
        triggerTracker.trackTrigger(CaptivePortalCheckTrigger.PERIODIC_CHECK);
        boolean captivePortal;
        try {
            // The cast requires the injected checker to be an AbstractCaptivePortalProbe; any
            // other CaptivePortalChecker throws ClassCastException here.
            captivePortal = ((AbstractCaptivePortalProbe) captivePortalChecker).isCaptivePortal();
        } catch (IOException e) {
            // On an IOException the method returns before the state machine is told anything, so
            // it keeps its previous captive portal state.
            return ExecutionResult.RESULT_FAILURE;
        }
        securityManager.getStateMachine().onCaptivePortalDetectionResult(captivePortal);

        // Only a negative result cancels the "PERIODIC_CAPTIVE_PORTAL_DETECTION" task. A detected
        // portal returns failure and leaves that task scheduled.
        if (!captivePortal) {
            // cancel periodic schedule if no captive portal
            taskSchedulerHandle.taskSchedulerAccessor.get().cancel("PERIODIC_CAPTIVE_PORTAL_DETECTION");
            return ExecutionResult.RESULT_SUCCESS;
        } else {
            return ExecutionResult.RESULT_FAILURE;
        }
    }

    @Nullable
    @Override
    public final ExecutionResult onTaskConditionChanged(@Nullable ExecutionParams executionParams) {
        // Condition changes produce no result for this task.
        return null;
    }
}
