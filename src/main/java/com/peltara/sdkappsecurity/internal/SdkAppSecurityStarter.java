/*
 * Drives the start-up of the SDK app-security module as a process-wide singleton that observes the
 * core security component. initialize() wires the event provider and service, registers task
 * memberships and the observer, then starts a thread that starts the module. Core notifications
 * arrive through update(), which routes them to onCoreInitialized(), onDeviceDisassociated() or
 * binary acquisition. onCoreInitialized() starts tasks, may launch a pre-registration scan, and
 * calls startModule() once canStart() holds. The flags initialized, moduleStarted and
 * preRegistrationScanDone make each of those steps run once, and onDeviceDisassociated() clears
 * them so the sequence can run again. Activity callbacks schedule and cancel the periodic
 * controller task.
 */
package com.peltara.sdkappsecurity.internal;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import com.peltara.acron.scheduler.task.TaskInfo;
import com.peltara.androidcommons.AndroidCommonsComponent;
import com.peltara.androidcommons.wrappers.BuildWrapper;
import com.peltara.appssecurity.security.InstallReceiver;
import com.peltara.appssecurity.security.InstallReceiverService;
import com.peltara.appssecurity.security.ScanScope;
import com.peltara.appssecurity.security.SecurityService;
import com.peltara.commonplatform.AndroidComponent;
import com.peltara.commonplatform.Components;
import com.peltara.deviceconfig.DeviceConfigComponent;
import com.peltara.enrollment.EnrollmentComponent;
import com.peltara.enrollment.EnrollmentDatastore;
import com.peltara.filesecurity.FileSecurityComponent;
import com.peltara.policymanager.PolicyManagerComponent;
import com.peltara.sdkappsecurity.SdkAppSecurity;
import com.peltara.sdkappsecurity.internal.providers.ScanEventProvider;
import com.peltara.sdkcoresecurity.ActivityLifecycleCallbacksListener;
import com.peltara.sdkcoresecurity.ActivityLifecycleControllerComponent;
import com.peltara.sdkcoresecurity.CoreSecurityComponent;
import com.peltara.sdkcoresecurity.SdkCoreSecurityTaskManager;
import com.peltara.sdkcoresecurity.internal.CoreSecurityObservable;
import com.peltara.sdkcoresecurity.internal.SdkCoreSecurityStartupTaskRegistry.MemberType;
import com.peltara.sdkcoresecurity.internal.SdkCoreSecurityStartupTaskRegistry.TaskType;
import com.peltara.sdkcoresecurity.internal.SdkMode;
import com.peltara.sdkcoresecurity.internal.SdkSecurityEnablementGroup;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * Starter class for SDK App-Security module.
 *
 * This class is responsible for the startup sequence to register and start the SDK App-Security module depending on
 * the state of the initialization for App-Security and the notifications of the core security component.
 */
public final class SdkAppSecurityStarter
        implements ActivityLifecycleCallbacksListener, Observer {

    public static final Logger LOG = LoggerFactory.getLogger(SdkAppSecurityStarter.class);

    /**
     * Single shared instance; it is registered as the core observer, so all notifications and
     * their state land on this object.
     */
    public static final SdkAppSecurityStarter INSTANCE = new SdkAppSecurityStarter();

    private static final String SDK_APP_INIT_LOG_PREFIX = "[SdkAppSecurityStarter]";

    public AndroidSecurityController controller;
    /**
     * Guard for initialize(); reset to false on disassociation.
     */
    public boolean initialized = false;
    /**
     * Set only after startModule() registers the threat listener and launches the full scan
     * without an exception.
     */
    public boolean moduleStarted = false;
    /**
     * Set once the pre-registration scan thread has been launched; it does not wait for the scan
     * to finish.
     */
    public boolean preRegistrationScanDone = false;

    /**
     * Initializes the module once and spawns the thread that starts it.
     */
    public final synchronized void initialize() {
        // Repeated calls return here, so wiring and observer registration happen once per
        // association.
        if (initialized) {
            LOG.debug("initialize() is already called.");
            return;
        }

        final Context context = Components.from(AndroidCommonsComponent.class).context();
        // Must be set before anything else runs, because every later method reads controller.
        controller = new AndroidSecurityController(context);

        Context appContext = Components.from(AndroidComponent.class).context();
        //Assigning the reference of EventsProvider to EventsProviderHolder
        Components.from(CoreSecurityComponent.class).
                appsSecurityEventsProviderHolder().set(new ScanEventProvider(new ScanResultHandler(appContext)));
        // Ensures the security service instance exists before any scan is requested.
        AppSecurityService.ensureInstance();

        // register class as an observer of core component
        Components.from(CoreSecurityComponent.class).coreSecurityObservable().addObserver(this);

        // register Startup task with core component
        final Set<TaskType> taskTypesToRegister = new HashSet<TaskType>();
        // These three task types are always registered; onCoreInitialized builds the same set when
        // it starts the tasks.
        taskTypesToRegister.add(TaskType.TELEMETRY_DEVICE_CHECK_IN);
        taskTypesToRegister.add(TaskType.TELEMETRY_DEVICE_DATA);
        taskTypesToRegister.add(TaskType.POLICY_FILE_FETCH);

        if (Components.from(CoreSecurityComponent.class).
                sdkSecurityEnablementGroup().shouldSendManifestTelemetry()) {
            // Manifest telemetry is added only when the enablement group asks for it, matching the
            // check in onCoreInitialized.
            taskTypesToRegister.add(TaskType.TELEMETRY_MANIFEST);
        }

        Components.from(CoreSecurityComponent.class).sdkCoreSecurityStartupTaskRegistry().
                addMembership(taskTypesToRegister, MemberType.SDK_APP_SECURITY);
        // Set before the thread starts, so a second call cannot spawn another starter thread.
        initialized = true;

        LOG.debug("Spawning new thread to start the App-Security module");
        // The start work runs on its own thread at maximum priority, so initialize() returns
        // without waiting for it.
        final Thread starterThread = new Thread(new AppSecurityStartRunnable(this));
        starterThread.setPriority(Thread.MAX_PRIORITY);
        starterThread.setName("lookout_sdk_app_init_thread");
        starterThread.start();
    }

    /**
     * Registers a runtime package receiver when background activity is disabled, otherwise enables the
     * install receiver component.
     */
    public final synchronized void registerInstallDetection() {
        final AndroidSecurityController securityController = controller;
        // With background activity disabled, install events come from a receiver registered at
        // runtime. Any earlier receiver is unregistered first so one is never registered twice. An
        // IllegalArgumentException only means it was not registered and is logged.
        if (securityController.backgroundActivityChecker.isBackgroundActivityDisabled()) {
            if (securityController.packageChangeReceiver != null) {
                try {
                    securityController.context.unregisterReceiver(securityController.packageChangeReceiver);
                } catch (IllegalArgumentException e) {
                    AndroidSecurityController.LOG.debug("Receiver {} was not registered",
                            securityController.packageChangeReceiver);
                }
            }
            final PackageChangeReceiver receiver = new PackageChangeReceiver();
            securityController.packageChangeReceiver = receiver;
            final IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.PACKAGE_ADDED");
            filter.addAction("android.intent.action.PACKAGE_REMOVED");
            // The "package" scheme is required, or the package-added and package-removed
            // broadcasts do not match the filter.
            filter.addDataScheme("package");
            securityController.context.registerReceiver(receiver, filter);
            AndroidSecurityController.LOG.debug("Registered receiver {} for package added/removed", receiver);
        } else {
            // Otherwise the install receiver component is switched on.
            securityController.componentEnabler.setEnableComponent(InstallReceiver.class, true);
        }
        // The install receiver service is enabled in both cases.
        securityController.componentEnabler.setEnableComponent(InstallReceiverService.class, true);
    }

    public final synchronized void startAppScan() {
        // Each call starts a new thread; nothing prevents two app scans running at once.
        new Thread(new AppScanRunnable(controller)).start();
    }

    /**
     * Performs complete App-Security initialization.
     */
    @SuppressWarnings("PMD.AccessorMethodGeneration")
    public final synchronized void onCoreInitialized() {

        // register and start the Tasks
        final SdkCoreSecurityTaskManager taskManager = Components.from(CoreSecurityComponent.class).sdkCoreSecurityTaskManager();
        // The task set mirrors the one registered in initialize(), so the tasks started match the
        // memberships.
        final SdkSecurityEnablementGroup group = Components.from(CoreSecurityComponent.class).sdkSecurityEnablementGroup();
        final Set<TaskType> runTasks = new HashSet<TaskType>();
        runTasks.add(TaskType.TELEMETRY_DEVICE_CHECK_IN);
        runTasks.add(TaskType.TELEMETRY_DEVICE_DATA);
        runTasks.add(TaskType.POLICY_FILE_FETCH);

        if (group.shouldSendManifestTelemetry()) {
            runTasks.add(TaskType.TELEMETRY_MANIFEST);
        }
        taskManager.initializeTasks(runTasks);

        final SdkMode sdkMode = Components.from(CoreSecurityComponent.class).sdkMode();
        boolean shouldRunPreRegistrationScan = false;
        // A pre-registration scan is possible only outside ENTERPRISE and CONSUMER_SECURITY modes.
        // It also needs a loaded policy and API level 24 (N) or higher.
        if (!SdkMode.ENTERPRISE.equals(sdkMode) && !SdkMode.CONSUMER_SECURITY.equals(sdkMode)) {
            final BuildWrapper buildWrapper = Components.from(AndroidCommonsComponent.class).buildWrapper();
            shouldRunPreRegistrationScan = Components.from(PolicyManagerComponent.class).policyManager().isPolicyLoaded()
                    && buildWrapper.getSdkInt() >= Build.VERSION_CODES.N;
        }

        if (shouldRunPreRegistrationScan) {
            startPreRegistrationScan(); // pre-registration scan
        }

        // can start module?
        if (canStart()) {
            // Start-up still depends on canStart(); the pre-registration scan above can run even
            // when the module cannot start yet.
            startModule();
        }
    }

    /**
     * The App-Security module can be started if the following statements are true :
     * <ol>
     *     <li>If SDK mode is <em>ENTERPRISE</em>, DeviceConfig should be downloaded</li>
     *     <li>The policy should be loaded and the API level should be at least 24</li>
     *     <li>The device should be enrolled</li>
     * </ol>
     *
     * @return whether the module can be started
     */
    public static boolean canStart() {
        // All three must hold. Device config is checked only in ENTERPRISE mode; in every other
        // mode that condition is true.
        final boolean isDeviceEnrolled = Components
                .from(EnrollmentComponent.class).enrollmentDatastore().isEnrolled();
        final SdkMode sdkMode = Components.from(CoreSecurityComponent.class).sdkMode();
        boolean deviceConfigCanStart = true;
        if (SdkMode.ENTERPRISE.equals(sdkMode)) {
            deviceConfigCanStart = Components.from(DeviceConfigComponent.class).
                    deviceConfigStatusStore().hasDownloadedDeviceConfig();
        }
        final BuildWrapper buildWrapper = Components.from(AndroidCommonsComponent.class).buildWrapper();
        final boolean isPolicyReady = Components.from(PolicyManagerComponent.class).policyManager().isPolicyLoaded()
                && buildWrapper.getSdkInt() >= Build.VERSION_CODES.N;
        LOG.debug("\n\nWill register App-Security module? isDeviceEnrolled={} deviceConfigCanStart={} isPolicyReady={}\n\n",
                isDeviceEnrolled, deviceConfigCanStart, isPolicyReady);

        return isDeviceEnrolled && deviceConfigCanStart && isPolicyReady;
    }

    @SuppressWarnings("PMD.AccessorMethodGeneration")
    public final void onDeviceDisassociated() {
        // Reset all module state on disassociation, so that on re-association module can be started cleanly
        initialized = false;
        preRegistrationScanDone = false;
        moduleStarted = false;

        if (Components.from(CoreSecurityComponent.class).sdkSecurityEnablementGroup().shouldEnableInstallDetectionServices()) {
            synchronized (this) {
                final AndroidSecurityController securityController = controller;
                PackageChangeReceiver receiver;
                // Mirrors registerInstallDetection: a runtime receiver is unregistered when one
                // exists and background activity is disabled. Otherwise the install receiver
                // component is disabled.
                if (securityController.backgroundActivityChecker.isBackgroundActivityDisabled()
                        && (receiver = securityController.packageChangeReceiver) != null) {
                    try {
                        securityController.context.unregisterReceiver(receiver);
                    } catch (IllegalArgumentException e) {
                        AndroidSecurityController.LOG.error("Attempt to unregister receiver {} failed",
                                securityController.packageChangeReceiver);
                    }
                } else {
                    securityController.componentEnabler.setEnableComponent(InstallReceiver.class, false);
                }
                securityController.componentEnabler.setEnableComponent(InstallReceiverService.class, false);
            }
        }

        // stop file scan processors
        if (Components.from(CoreSecurityComponent.class).sdkSecurityEnablementGroup().shouldEnableFileSecurity()) {
            // Stopping file scanning also removes this object from activity lifecycle callbacks,
            // so resume and pause no longer schedule or cancel the periodic task.
            Components.from(FileSecurityComponent.class).filesystemScanManager().stop();
            Components.from(ActivityLifecycleControllerComponent.class).unregisterActivityLifecycleCallbacksListener(this);
        }

        // Manifest collection and an app scan are started on disassociation too; each runs on its
        // own thread.
        startManifestCollection();
        startAppScan();

        // Clear the app scan preferences
        Components.from(AndroidComponent.class).context().getSharedPreferences("app_scan_prefs", 0).edit().clear()
                .apply();

        //Reset Listener
        SdkAppSecurity.sSdkAppSecurityListener = null;
    }

    /**
     * Runs the scan of the already installed apps on a background thread.
     */
    @SuppressWarnings("PMD.AccessorMethodGeneration")
    public final synchronized void scanPreRegisteredApps() {
        LOG.debug("scanPreRegisteredApps()");
        // Runs at normal priority, below the start-up thread.
        final Thread scanThread = new Thread(new PreRegistrationScanRunnable(controller));
        scanThread.setPriority(Thread.NORM_PRIORITY);
        scanThread.start();
    }

    public final synchronized void startPreRegistrationScan() {
        if (preRegistrationScanDone) {
            LOG.debug("startPreRegistrationScan() - task is already completed");
            return;
        }
        // Only a failure to launch the thread is caught here. The flag is not set in that case, so
        // a later call can retry.
        try {
            scanPreRegisteredApps();
        } catch (Exception e) {
            LOG.warn("{} Failure in pre-registration apps scan: ", SDK_APP_INIT_LOG_PREFIX, e);
            return;
        }
        preRegistrationScanDone = true;
        LOG.debug("startPreRegistrationScan() - task completed successfully");
    }

    /**
     * Starts the App-Security module.
     * <ol>
     *     <li>Install detection registration</li>
     *     <li>Threat listener registration</li>
     *     <li>Full scan</li>
     * </ol>
     */
    public final synchronized void startModule() {
        // Checked before moduleStarted, so an unenrolled device never sets the flag and can start
        // later.
        if (!Components.from(EnrollmentComponent.class).enrollmentDatastore().isEnrolled()) {
            LOG.error("{} Attempt to start App-Security module before enrollment is blocked",
                    SDK_APP_INIT_LOG_PREFIX);
            return;
        }
        if (moduleStarted) {
            LOG.debug("startModule() - task is already completed");
            return;
        }
        if (Components.from(CoreSecurityComponent.class).sdkSecurityEnablementGroup().shouldEnableInstallDetectionServices()) {
            registerInstallDetection();
        }
        try {
            //Register threat listener and perform full scan
            new ThreatListenerHolder().register();
            // Scan type 1 selects the automatic scope.
            runFullScan(1);
        } catch (Exception e) {
            // On any failure moduleStarted stays false, so a later configUpdated notification
            // re-runs onCoreInitialized and may retry.
            LOG.warn("{} Failure to start App-Security module: {}", SDK_APP_INIT_LOG_PREFIX, e);
            return;
        }
        moduleStarted = true;
        LOG.debug("startModule() - task completed successfully");
    }

    /**
     * Starts the binary acquisition when the device is enrolled and it is enabled, otherwise starts the app scan.
     */
    @SuppressWarnings("PMD.AccessorMethodGeneration")
    public final void startBinaryAcquisition() {
        final EnrollmentDatastore enrollmentDatastore = Components.from(EnrollmentComponent.class).enrollmentDatastore();
        final SdkSecurityEnablementGroup group = Components.from(CoreSecurityComponent.class).sdkSecurityEnablementGroup();
        // Binary acquisition needs both enrollment and the feature enabled; otherwise an app scan
        // runs instead.
        if (enrollmentDatastore.isEnrolled() && group.shouldEnableBinaryAcquisition()) {
            synchronized (this) {
                new Thread(new BinaryAcquisitionRunnable(controller)).start();
            }
        } else {
            startAppScan();
        }
    }

    /**
     * Runs a full scan; scan type 1 is an automatic scan, any other value a user initiated one.
     */
    @SuppressWarnings("PMD.AccessorMethodGeneration")
    public final synchronized void runFullScan(int scanType) {
        LOG.debug("runFullScan()");
        final AndroidSecurityController securityController = controller;
        // The controller prepares before the scope is chosen and the scan is handed to
        // SecurityService.
        securityController.prepareScan();
        // Example: runFullScan(1) gives SDK_AUTOMATIC_SCAN; runFullScan(2) or any other value
        // gives SDK_USER_INITIATED_SCAN.
        final ScanScope scanScope = scanType == 1 ? ScanScope.SDK_AUTOMATIC_SCAN : ScanScope.SDK_USER_INITIATED_SCAN;
        if (SecurityService.getInstanceOnly() == null) {
            // Recreates the service if it has gone, so getInstance() below has an instance to
            // return.
            AppSecurityService.ensureInstance();
        }
        SecurityService.getInstance().executeFullScan(securityController.context, scanScope);
    }

    /**
     * Starts the binary-manifests acquisition
     */
    @SuppressWarnings("PMD.AccessorMethodGeneration")
    public final void startManifestCollection() {
        if (Components.from(CoreSecurityComponent.class).sdkSecurityEnablementGroup()
                .shouldEnableBinaryManifestCollection()) {
            synchronized (this) {
                // Manifest collection runs on its own thread only when binary manifest collection
                // is enabled.
                new Thread(new ManifestCollectionRunnable(controller)).start();
            }
        }
    }

    @Override
    public final void onActivityCreated() {
        // do nothing
    }

    /**
     * Schedules the periodic security task when an activity comes to the foreground.
     */
    @Override
    public final void onActivityResumed() {
        // The controller handles resume first; then the periodic task is scheduled.
        controller.onResume();
        final AndroidSecurityController securityController = controller;
        // The task name must match the string in onActivityPaused, or cancel would not find the
        // task.
        final TaskInfo.Builder builder = new TaskInfo.Builder("AndroidSecurityController.SCHEDULED_TASK",
                AndroidSecurityControllerFactory.class)
                .setPeriodic(AndroidSecurityController.SCHEDULED_TASK_INTERVAL_MILLIS.longValue())
                .setPersisted(true);
        final TaskInfo taskInfo = securityController.taskInfoBuilderWrapper.build(builder);
        // An already-pending task is left alone, so repeated resumes do not schedule duplicates.
        if (securityController.taskSchedulerProvider.get().isPendingTask(taskInfo)) {
            AndroidSecurityController.LOG.debug("Scheduled task is already pending");
        } else {
            securityController.taskSchedulerProvider.get().schedule(taskInfo);
            AndroidSecurityController.LOG.debug("Scheduled task with interval {}", taskInfo.getIntervalMillis());
        }
    }

    /**
     * Cancels the scheduled security task when the activity is paused.
     */
    @Override
    public final void onActivityPaused() {
        // Cancels by name, so the periodic task stops whenever an activity pauses.
        controller.taskSchedulerProvider.get().cancel("AndroidSecurityController.SCHEDULED_TASK");
        AndroidSecurityController.LOG.debug("Cancelled scheduled task");
    }


    /**
     * Gets notifications from CoreSecurityObservable and drives the App-Security initialisation process.
     */
    @Override
    @SuppressWarnings("PMD.AccessorMethodGeneration")
    public final synchronized void update(Observable observable, Object data) {

        // Notifications that are not a NotificationType are ignored.
        if (data instanceof CoreSecurityObservable.NotificationType) {
            CoreSecurityObservable.NotificationType notificationType = (CoreSecurityObservable.NotificationType) data;
            LOG.debug("NotificationType:{}", notificationType);
            // coreInitSuccess and policyReady run the same flow; the guards inside make repeated
            // runs harmless once the module has started.
            if (notificationType == CoreSecurityObservable.NotificationType.coreInitSuccess
                    || notificationType == CoreSecurityObservable.NotificationType.policyReady) {
                onCoreInitialized();
            } else if (notificationType == CoreSecurityObservable.NotificationType.deviceDisassociated) {
                onDeviceDisassociated();
            } else if (notificationType == CoreSecurityObservable.NotificationType.configUpdated) {
                // Run the core initialized flow again while the module is not started
                if(!moduleStarted) {
                    onCoreInitialized();
                }
                // Runs for every configUpdated, whether or not the module has started.
                startBinaryAcquisition();
            }
        }
    }
}
