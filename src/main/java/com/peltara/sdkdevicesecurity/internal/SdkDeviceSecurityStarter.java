/*
 * Starts and stops the device security module: initialize stores the host listener, builds a
 * RootDetectionController, subscribes to core security notifications, registers startup task
 * membership, enables USB state monitoring and runs runStartupChecks on a new thread.
 * runStartupChecks pre-registers root detection once the policy is loaded on Android N or later,
 * then calls startAdvancedDeviceScan once the device is enrolled. update reruns those checks, runs
 * an on-demand scan or calls teardown depending on the notification. The flags initialized,
 * preRegistered and mIsInitialAdvancedDeviceScanStarted keep each step from repeating, and
 * teardown resets all three. A threat guid is kept in private SharedPreferences.
 */
package com.peltara.sdkdevicesecurity.internal;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;

import com.peltara.acron.scheduler.TaskScheduler;
import com.peltara.acron.scheduler.task.TaskExtra;
import com.peltara.acron.scheduler.task.TaskInfo;
import com.peltara.androidcommons.AndroidCommonsComponent;
import com.peltara.androidcommons.wrappers.BuildWrapper;
import com.peltara.commonplatform.Components;
import com.peltara.enrollment.EnrollmentComponent;
import com.peltara.policymanager.PolicyManagerComponent;
import com.peltara.sdkcoresecurity.CoreSecurityComponent;
import com.peltara.sdkcoresecurity.SdkCoreSecurityTaskManager;
import com.peltara.sdkcoresecurity.internal.CoreSecurityObservable;
import com.peltara.sdkcoresecurity.internal.SdkCoreSecurityStartupTaskRegistry;
import com.peltara.sdkcoresecurity.internal.SdkSecurityEnablementGroup;
import com.peltara.sdkdevicesecurity.SdkDeviceSecurityConfig;
import com.peltara.sdkdevicesecurity.SdkDeviceSecurityListener;
import com.peltara.sdkdevicesecurity.internal.config.SdkEnterpriseDeviceSecurityConfig;
import com.peltara.sdkdevicesecurity.internal.receiver.UsbStateBroadcastReceiver;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class SdkDeviceSecurityStarter implements Observer {

    /**
     * Eagerly created shared instance, held in a public static field that is not final.
     */
    public static SdkDeviceSecurityStarter INSTANCE = new SdkDeviceSecurityStarter();

    public static final Logger LOG = LoggerFactory.getLogger(SdkDeviceSecurityStarter.class);

    /**
     * Set only after startAdvancedDeviceScan finishes without an exception; executeDeviceScan will
     * not schedule anything until it is true.
     */
    protected boolean mIsInitialAdvancedDeviceScanStarted = false;

    /**
     * Created in initialize; the other methods reach the root detection engine, scheduler, context
     * and USB receiver through it, so they expect initialize to have run first.
     */
    public RootDetectionController rootDetectionController;

    public boolean initialized = false;

    /**
     * Set only after both the listener registration and rootDetection.initialize() succeed, so a
     * thrown exception leaves it false and the next runStartupChecks tries again.
     */
    public boolean preRegistered = false;

    public SdkDeviceSecurityConfig config;

    /**
     * Replaced on every initialize call, including repeated ones, and cleared by teardown.
     */
    public static SdkDeviceSecurityListener sSdkDeviceSecurityListener;

    /**
     * Set only by the three-argument initialize; teardown leaves it unchanged.
     */
    public static SdkDeviceSecurityThreatListener sSdkDeviceSecurityThreatListener;

    /**
     * Uses one of two mechanisms, chosen by the background activity check, and teardown undoes
     * whichever of them applies at that time.
     */
    public final synchronized void enableUsbStateReceiver() {
        if(Components.from(CoreSecurityComponent.class).sdkSecurityEnablementGroup()
                .shouldEnableUsbStateReceiver()) {
            // With background activity disabled the receiver is registered at runtime,
            // otherwise the manifest component is enabled
            if (rootDetectionController.backgroundActivityChecker.isBackgroundActivityDisabled()) {
                // The receiver is kept on the controller so teardown can unregister this same
                // instance.
                rootDetectionController.usbStateReceiver = new UsbStateBroadcastReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.hardware.usb.action.USB_STATE");
                rootDetectionController.context.registerReceiver(rootDetectionController.usbStateReceiver, filter);
            } else {
                rootDetectionController.componentUtils.setEnableComponent(UsbStateBroadcastReceiver.class, true);
            }
        }
    }

    /**
     * Reached from the startup thread and from update; it is not synchronized itself, so only the
     * pre-registration block and startAdvancedDeviceScan take this object's lock.
     */
    public final void runStartupChecks() {
        SdkCoreSecurityTaskManager manager =
                Components.from(CoreSecurityComponent.class).sdkCoreSecurityTaskManager();

        SdkSecurityEnablementGroup group =
                Components.from(CoreSecurityComponent.class).sdkSecurityEnablementGroup();

        // Same task set that initialize registers as membership, including risky config telemetry
        // only when the enablement group asks for it.
        Set<SdkCoreSecurityStartupTaskRegistry.TaskType> tasksToInitialize = new HashSet<>();
        tasksToInitialize.add(SdkCoreSecurityStartupTaskRegistry.TaskType.TELEMETRY_DEVICE_CHECK_IN);
        tasksToInitialize.add(SdkCoreSecurityStartupTaskRegistry.TaskType.POLICY_FILE_FETCH);
        tasksToInitialize.add(SdkCoreSecurityStartupTaskRegistry.TaskType.TELEMETRY_DEVICE_DATA);

        if(group.shouldSendRiskyConfigTelemetry()) {
            tasksToInitialize.add(SdkCoreSecurityStartupTaskRegistry.TaskType.TELEMETRY_RISKY_CONFIG);
        }

        manager.initializeTasks(tasksToInitialize);

        BuildWrapper buildWrapper = Components.from(AndroidCommonsComponent.class).buildWrapper();
        boolean policyLoaded = Components.from(PolicyManagerComponent.class).policyManager().isPolicyLoaded();

        // Pre-registration needs a loaded policy and API level N or higher; enrollment is not
        // required for this step.
        if(policyLoaded && buildWrapper.getSdkInt() >= Build.VERSION_CODES.N) {
            // pre-enrollment device scan recipe
            synchronized (this) {
                if(preRegistered) {
                    LOG.debug("pre-enrollment check already ran, shouldn't re-register");
                } else {
                    try {
                        // The listener records the current time as its start and is registered
                        // before rootDetection.initialize() is called.
                        rootDetectionController.rootDetectionListener = new RootDetectionResultListener(
                                rootDetectionController, System.currentTimeMillis());
                        rootDetectionController.rootDetection.registerListener(rootDetectionController.rootDetectionListener);
                        rootDetectionController.rootDetection.initialize();
                        preRegistered = true;
                        LOG.debug("pre-registered device scan successfully");
                    } catch (Exception e) {
                        LOG.warn("Failure in pre-registration device scan: ", e);
                    }
                }
            }
        }

        // Policy and API level are read again rather than reused from above, so a policy that
        // finished loading in between is seen here.
        boolean enrolled = Components.from(EnrollmentComponent.class)
                .enrollmentDatastore().isEnrolled();

        if(enrolled &&
                 Components.from(PolicyManagerComponent.class).policyManager().isPolicyLoaded() &&
                 Components.from(AndroidCommonsComponent.class).buildWrapper().getSdkInt() >= Build.VERSION_CODES.N) {
            startAdvancedDeviceScan();
        }
    }

    /**
     * Requires enrollment and runs at most once until teardown; a thrown exception leaves the flag
     * false so a later call retries.
     */
    public final synchronized void startAdvancedDeviceScan() {
        if (!Components.from(EnrollmentComponent.class).enrollmentDatastore().isEnrolled()) {
            LOG.error("Attempt to setup Device-Security module before enrollment is blocked");
            return;
        }
        if (mIsInitialAdvancedDeviceScanStarted) {
            LOG.debug("SDK Device Security module already started by alternative means.");
            return;
        }
        try {
            // A fresh holder still reaches the shared queueing listener, so results queued before
            // enrollment are handed on and later basic results pass straight through; this happens
            // before scheduling, so it stays done even if scheduling throws.
            new ScanListenerHolder().flushPendingStatuses();
            TaskScheduler scheduler = rootDetectionController.taskSchedulerAccessor.get();
            TaskInfo.Builder builder = new TaskInfo.Builder("RootDetectionController.SCHEDULED_TASK",
                    RootDetectionController.RootDetectionControllerFactory.class);
            TaskExtra extras = new TaskExtra();
            // False marks the scheduled, non-on-demand run; executeDeviceScan builds the same task
            // with true.
            extras.putBoolean("onDemandScan", false);
            builder.setExtras(extras);
            TaskInfo taskInfo = rootDetectionController.taskInfoBuildWrapper.build(builder);
            // If a matching task is already pending, nothing new is scheduled and the last device
            // scan result is kept.
            if (!scheduler.isPendingTask(taskInfo)) {
                scheduler.schedule(taskInfo);
                RootDetectionController.lastDeviceScanResult = null;
            }
        } catch (Exception e) {
            LOG.warn("Failure to start Device-Security module: ", e);
            return;
        }
        mIsInitialAdvancedDeviceScanStarted = true;

        LOG.debug("SDK Device Security subscriber list updated.");
    }

    /**
     * Only the USB receiver cleanup runs under this object's lock; stopping detection and clearing
     * the flags run without it.
     */
    public final void teardown() {
        synchronized (this) {
            if(Components.from(CoreSecurityComponent.class).sdkSecurityEnablementGroup()
                    .shouldEnableUsbStateReceiver()) {
                if (rootDetectionController.backgroundActivityChecker.isBackgroundActivityDisabled()) {
                    UsbStateBroadcastReceiver usbStateReceiver = rootDetectionController.usbStateReceiver;
                    if (usbStateReceiver != null) {
                        try {
                            // The field is cleared only when unregistering succeeds; on
                            // IllegalArgumentException the failure is logged and the reference
                            // kept.
                            rootDetectionController.context.unregisterReceiver(usbStateReceiver);
                            rootDetectionController.usbStateReceiver = null;
                        } catch (IllegalArgumentException e) {
                            RootDetectionController.log.error("Attempt to unregister receiver {} failed",
                                    rootDetectionController.usbStateReceiver);
                        }
                    }
                } else {
                    // The manifest path disables the component instead of unregistering a runtime
                    // receiver.
                    rootDetectionController.componentUtils.setEnableComponent(UsbStateBroadcastReceiver.class, false);
                }
            }
        }

        if(rootDetectionController != null) {
            // Stops every root detection scanner, clears the detection store and detaches the
            // listener, then resets the shared static results and scan flag.
            rootDetectionController.rootDetection.stopPidScanRootDetection();
            rootDetectionController.rootDetection.stopSlashDevScanRootDetection();
            rootDetectionController.rootDetection.stopProcAuditScanRootDetection();
            rootDetectionController.rootDetection.stopSelinuxRootDetection();
            rootDetectionController.rootDetection.stopUdsRootDetection();
            rootDetectionController.rootDetection.stopQuickProcAuditScanRootDetection();
            rootDetectionController.rootDetection.stopOnDeviceManifestRootDetection();
            rootDetectionController.rootDetection.stopRemoteManifestRootDetection();
            rootDetectionController.rootDetection.disableFSMRootDetectionTriggers();
            rootDetectionController.rootDetection.stopSuPtyScanRootDetection();
            rootDetectionController.rootDetection.stopPropScanRootDetection();
            rootDetectionController.rootDetection.stopProcMemScanRootDetection();
            rootDetectionController.rootDetection.stopProcAttrPrevScanRootDetection();
            rootDetectionController.rootDetection.stopProcMountScanRootDetection();
            rootDetectionController.rootDetection.clearDb();
            rootDetectionController.rootDetection.unregisterListener(rootDetectionController.rootDetectionListener);
            RootDetectionController.lastDeviceScanResult = null;
            RootDetectionController.lastAdvancedScanResult = null;
            rootDetectionController.rootDetectionListener = null;
            RootDetectionController.scanStarted = Boolean.FALSE;
        }

        // After these resets, initialize runs its full path again and update no longer reruns
        // startup checks.
        initialized = false;
        preRegistered = false;
        mIsInitialAdvancedDeviceScanStarted = false;
        sSdkDeviceSecurityListener = null;
    }

    /**
     * Called by hosting application to inform Advanced Device Security module that scanning should be performed
     */
    public void executeDeviceScan() {
        // Returns silently before initialize or after teardown instead of throwing.
        if (!initialized) {
            LOG.debug("Attempt to run device scan before device is initialized is blocked");
            return;
        }

        // Reachable with initialized true when initialize was called again with a null listener,
        // because that call replaces the listener before returning early.
        if (sSdkDeviceSecurityListener == null) {
            throw new IllegalArgumentException("Unable to perform Device-Security scan because " +
                    "'SdkDeviceSecurityListener' is null");
        }

        // Only enqueue when enrolled, the policy has been loaded and running on N or above.
        if(Components.from(EnrollmentComponent.class).enrollmentDatastore().isEnrolled() &&
                Components.from(PolicyManagerComponent.class).policyManager().isPolicyLoaded() &&
                Components.from(AndroidCommonsComponent.class).buildWrapper().getSdkInt() >= Build.VERSION_CODES.N
                && mIsInitialAdvancedDeviceScanStarted) {
            TaskScheduler scheduler = rootDetectionController.taskSchedulerAccessor.get();
            TaskInfo.Builder builder = new TaskInfo.Builder("RootDetectionController.SCHEDULED_TASK",
                    RootDetectionController.RootDetectionControllerFactory.class);
            TaskExtra extras = new TaskExtra();
            // True marks this as an on-demand run of the same scheduled task name and factory used
            // by startAdvancedDeviceScan.
            extras.putBoolean("onDemandScan", true);
            builder.setExtras(extras);
            TaskInfo taskInfo = rootDetectionController.taskInfoBuildWrapper.build(builder);
            if (!scheduler.isPendingTask(taskInfo)) {
                scheduler.schedule(taskInfo);
                RootDetectionController.lastDeviceScanResult = null;
            }
        }
    }

    /**
     * Called by hosting application to initialize the advanced device security module
     * @param config the {@link SdkDeviceSecurityConfig} instance
     * @param sdkDeviceSecurityListener the {@link SdkDeviceSecurityListener} instance
     */
    public synchronized void initialize(SdkDeviceSecurityConfig config,
                                                SdkDeviceSecurityListener sdkDeviceSecurityListener) {

        // Assigned before the initialized check, so a repeated call swaps the host listener even
        // though the rest of initialization is skipped.
        sSdkDeviceSecurityListener = sdkDeviceSecurityListener;

        if(initialized) {
            LOG.debug("SDK Device Security has already been initialized but again requested");
            return;
        }

        // Checked only on the first full initialization; a null listener here throws before any
        // other state changes.
        if (sdkDeviceSecurityListener == null) {
            throw new IllegalArgumentException("Unable to initialize Device-Security because " +
                    "'SdkDeviceSecurityListener' is null");
        }

        this.config = config;

        // A new controller on each full initialization, including after teardown.
        rootDetectionController = new RootDetectionController();

        // After this line, core security notifications reach update.
        Components.from(CoreSecurityComponent.class).coreSecurityObservable().addObserver(this);

        SdkCoreSecurityStartupTaskRegistry registry =
                Components.from(CoreSecurityComponent.class).sdkCoreSecurityStartupTaskRegistry();

        SdkSecurityEnablementGroup group =
                Components.from(CoreSecurityComponent.class).sdkSecurityEnablementGroup();

        Set<SdkCoreSecurityStartupTaskRegistry.TaskType> membershipSet =
                new HashSet<>();

        membershipSet
                .add(SdkCoreSecurityStartupTaskRegistry.TaskType.TELEMETRY_DEVICE_CHECK_IN);
        membershipSet.add(SdkCoreSecurityStartupTaskRegistry.TaskType.POLICY_FILE_FETCH);
        membershipSet.add(SdkCoreSecurityStartupTaskRegistry.TaskType.TELEMETRY_DEVICE_DATA);

        if(group.shouldSendRiskyConfigTelemetry()) {
            membershipSet.add(SdkCoreSecurityStartupTaskRegistry.TaskType.TELEMETRY_RISKY_CONFIG);
        }

        // Registers the same task set that runStartupChecks initializes, under the
        // SDK_DEVICE_SECURITY member type.
        registry.addMembership(membershipSet,
                SdkCoreSecurityStartupTaskRegistry.MemberType.SDK_DEVICE_SECURITY);

        enableUsbStateReceiver();

        // Set before the startup thread starts, so notifications arriving while it runs can
        // already trigger startup checks through update.
        initialized = true;

        LOG.debug("Initialized SDK Device Security module");

        // runStartupChecks runs off the caller's thread at maximum priority, and initialize
        // returns without waiting for it.
        Thread secondaryThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runStartupChecks();
            }
        });
        secondaryThread.setPriority(Thread.MAX_PRIORITY);
        secondaryThread.setName("lookout_sdk_device_init_thread");
        secondaryThread.start();
    }

    @Override
    public synchronized void update(Observable observable, Object arg) {

        // Notifications with any other argument type, including null, are ignored.
        if (!(arg instanceof CoreSecurityObservable.NotificationType)) {
            return;
        }

        CoreSecurityObservable.NotificationType type =
                (CoreSecurityObservable.NotificationType) arg;

        LOG.debug("SDK Device Security observed notification {}", type);

        if(type.equals(CoreSecurityObservable.NotificationType.coreInitSuccess) ||
                type.equals(CoreSecurityObservable.NotificationType.policyReady)) {

            // Runs under this object's lock because update() is synchronized. The nested locks are
            // reentrant. Skipped after teardown() until initialize() runs again.
            if (initialized) {
                runStartupChecks();
            }

        } else if(type.equals(CoreSecurityObservable.NotificationType
                .configUpdated)) {
            // Only an enterprise config carries scanOnConfig; any other config type ignores
            // configUpdated.
            if(config != null && config instanceof SdkEnterpriseDeviceSecurityConfig) {
                SdkEnterpriseDeviceSecurityConfig entConfig =
                        (SdkEnterpriseDeviceSecurityConfig) config;

                if(entConfig.scanOnConfig()) {
                    executeDeviceScan();
                }
            }
        } else if(type.equals(CoreSecurityObservable.NotificationType
                .deviceDisassociated)) {
            // Disassociation tears the module down; the observer registration stays, but later
            // startup notifications are skipped because initialized is now false.
            teardown();
        }
    }

    /**
     * Returns null when no guid has been stored.
     */
    public String getExtantThreatGuid() {
        Context context = Components.from(AndroidCommonsComponent.class).context();
        SharedPreferences cemStorage =
                context.getSharedPreferences("device_detection_store",
                        Context.MODE_PRIVATE);
        return cemStorage.getString("guid", null);
    }

    public synchronized void initialize(SdkDeviceSecurityConfig config,
                                        SdkDeviceSecurityListener sdkDeviceSecurityListener,
                                        SdkDeviceSecurityThreatListener
                                                sdkDeviceSecurityThreatListener) {

        // Stored before delegating, so it is replaced even when the two-argument initialize
        // returns early; both methods take the same reentrant lock.
        sSdkDeviceSecurityThreatListener = sdkDeviceSecurityThreatListener;
        initialize(config, sdkDeviceSecurityListener);
    }

    public void updateThreatGuid(String guid) {
        Context context = Components.from(AndroidCommonsComponent.class).context();
        SharedPreferences cemStorage =
                context.getSharedPreferences("device_detection_store", Context.MODE_PRIVATE);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // getExtantThreatGuid sees the new value immediately; a null guid removes the key.
        cemStorage.edit().putString("guid", guid).apply();
    }
}
