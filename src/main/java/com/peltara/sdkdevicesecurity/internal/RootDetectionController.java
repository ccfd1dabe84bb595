/*
 * A scheduled task executor that starts root detection scans and turns their results into device
 * security statuses for listeners. The scheduler creates instances through the nested factory and
 * calls onRunTask. onRunTask uses the task extras and the enablement group to choose on-demand or
 * periodic scans, then starts a one-off batch of quick scans guarded by the static scanStarted
 * flag. Results come back through reportDeviceScan, which clears that flag, and through
 * reportScanIfChanged, which forwards advanced results on a first unsafe result, a pending
 * fallback report, or a change. The static volatile fields are shared by all instances, so a new
 * instance from the factory still sees a batch already in progress.
 */
package com.peltara.sdkdevicesecurity.internal;

import android.content.Context;

import com.peltara.acron.scheduler.AcronComponent;
import com.peltara.acron.scheduler.ExecutionParams;
import com.peltara.acron.scheduler.ExecutionResult;
import com.peltara.acron.scheduler.TaskExecutor;
import com.peltara.acron.scheduler.TaskExecutorFactory;
import com.peltara.acron.scheduler.TaskSchedulerAccessor;
import com.peltara.acron.scheduler.internal.TaskInfoBuildWrapper;
import com.peltara.androidcommons.AndroidCommonsComponent;
import com.peltara.androidcommons.util.BackgroundActivityChecker;
import com.peltara.androidcommons.util.ComponentUtils;
import com.peltara.androidcommons.util.NetworkChecker;
import com.peltara.commonplatform.AndroidComponent;
import com.peltara.commonplatform.Components;
import com.peltara.rootdetectioncore.RootDetection;
import com.peltara.rootdetectioncore.RootDetectionComponent;
import com.peltara.rootdetectioncore.RootDetectionStatus;
import com.peltara.sdkcoresecurity.CoreSecurityComponent;
import com.peltara.sdkcoresecurity.internal.SdkMode;
import com.peltara.sdkcoresecurity.internal.SdkSecurityEnablementGroup;
import com.peltara.sdkdevicesecurity.SdkDeviceSecurityStatus;
import com.peltara.sdkdevicesecurity.internal.receiver.UsbStateBroadcastReceiver;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

public final class RootDetectionController implements TaskExecutor {
    /**
     * Each call returns a new controller wired from the component registry through the no-argument
     * constructor.
     */
    static public class RootDetectionControllerFactory implements TaskExecutorFactory {
        @Override
        public TaskExecutor createTaskExecutor(Context context) {
            return new RootDetectionController();
        }
    }

    public static final Logger log = LoggerFactory.getLogger(RootDetectionController.class);
    /**
     * This is static so the flag spans instances. onRunTask sets it when it starts the quick scan
     * batch and reportDeviceScan clears it. While it is true, later runs skip that batch.
     */
    public static volatile Boolean scanStarted = Boolean.FALSE;
    // Last reported scan results
    public static volatile Boolean lastDeviceScanResult = null;
    /**
     * Null means no advanced result has been recorded yet, which reportScanIfChanged treats as the
     * first-result case.
     */
    public static volatile Boolean lastAdvancedScanResult = null;

    public final Context context;
    public final TaskInfoBuildWrapper taskInfoBuildWrapper;
    public final TaskSchedulerAccessor taskSchedulerAccessor;
    public final RootDetection rootDetection;
    public final ScanListenerHolder scanResultNotifier;
    public final ComponentUtils componentUtils;
    public final NetworkChecker networkChecker;
    /**
     * Built with false. onRunTask adds the offline fallback categories to it, and
     * reportScanIfChanged checks shouldReport and then resets it.
     */
    public final ScanFlagState fallbackScanFlagState;
    /**
     * Built with true. It is reset each time a new quick scan batch starts.
     */
    public final ScanFlagState primaryScanFlagState;
    public final SdkSecurityEnablementGroup enablementGroup;
    public final SdkMode sdkMode;
    public final ScanHelper scanHelper;
    public final BackgroundActivityChecker backgroundActivityChecker;
    public ScanState scanState;

    // Broadcast receiver to listen for UsbState change events
    public UsbStateBroadcastReceiver usbStateReceiver;

    // The listener the starter registers with rootDetection
    public RootDetectionResultListener rootDetectionListener;

    public RootDetectionController() {
        this(Components.from(AndroidComponent.class).context(),
                Components.from(AcronComponent.class).taskSchedulerAccessor(),
                Components.from(RootDetectionComponent.class).rootDetection(),
                Components.from(CoreSecurityComponent.class).sdkSecurityEnablementGroup(),
                Components.from(CoreSecurityComponent.class).sdkMode(),
                Components.from(AndroidCommonsComponent.class).backgroundActivityChecker());
    }

    public RootDetectionController(Context context,
                            TaskSchedulerAccessor taskSchedulerAccessor,
                            RootDetection rootDetection,
                            SdkSecurityEnablementGroup enablementGroup,
                            SdkMode sdkMode,
                            BackgroundActivityChecker backgroundActivityChecker) {

        // Creates the helpers from the context and builds two ScanFlagState objects on the same
        // group and mode that differ only in the boolean flag: false for the fallback state and
        // true for the primary one.
        this(context, new ComponentUtils(context), new NetworkChecker(context),
                taskSchedulerAccessor, new TaskInfoBuildWrapper(), rootDetection, new ScanListenerHolder(),
                new ScanHelper(), new ScanFlagState(enablementGroup, sdkMode, false),
                new ScanFlagState(enablementGroup, sdkMode, true),
                enablementGroup, sdkMode, backgroundActivityChecker);
    }

    public RootDetectionController(Context context,
                            ComponentUtils componentUtils,
                            NetworkChecker networkChecker,
                            TaskSchedulerAccessor taskSchedulerAccessor,
                            TaskInfoBuildWrapper taskInfoBuildWrapper,
                            RootDetection rootDetection,
                            ScanListenerHolder scanResultNotifier,
                            ScanHelper scanHelper,
                            ScanFlagState fallbackScanFlagState,
                            ScanFlagState primaryScanFlagState,
                            SdkSecurityEnablementGroup enablementGroup,
                            SdkMode sdkMode,
                            BackgroundActivityChecker backgroundActivityChecker) {
        this.context = context;
        this.componentUtils = componentUtils;
        this.networkChecker = networkChecker;
        this.taskSchedulerAccessor = taskSchedulerAccessor;
        this.taskInfoBuildWrapper = taskInfoBuildWrapper;
        this.rootDetection = rootDetection;
        this.scanResultNotifier = scanResultNotifier;
        this.fallbackScanFlagState = fallbackScanFlagState;
        this.primaryScanFlagState = primaryScanFlagState;
        this.enablementGroup = enablementGroup;
        this.sdkMode = sdkMode;
        this.scanHelper = scanHelper;
        this.backgroundActivityChecker = backgroundActivityChecker;
    }

    @Override
    public ExecutionResult onRunTask(ExecutionParams executionParams) {
        /*
         * on-demand scan: run the on-device manifest scan only when the sdk is not configured for manifest
         * telemetry.
         */
        if (executionParams.getExtras().getBoolean("onDemandScan", /* default value */ true)) {
            // On demand, the on-device manifest scan runs only when manifest telemetry is off, and
            // nothing periodic is scheduled.
            if (!enablementGroup.shouldSendManifestTelemetry()) {
                rootDetection.startOnDeviceManifestRootDetection();
            }
        } else  {
            /*
             * periodic scan: with manifest telemetry, schedule the remote manifest scan and fall back to the
             * on-device manifest scan when there is no network.
             */
            if (enablementGroup.shouldSendManifestTelemetry()) {
                // The remote scan is scheduled even when offline. Without a network, the three
                // NEWSROOM categories are recorded in the fallback flag state before the on-device
                // scan starts in place of the remote one.
                rootDetection.scheduleRemoteManifestRootDetection();

                if (!networkChecker.isNetworkAvailable()) {
                    fallbackScanFlagState.categories.add(RootDetectionStatus.Category.NEWSROOM_FILE);
                    fallbackScanFlagState.categories.add(RootDetectionStatus.Category.NEWSROOM_CONFIGURATION);
                    fallbackScanFlagState.categories.add(RootDetectionStatus.Category.NEWSROOM_LIBRARY);
                    rootDetection.startOnDeviceManifestRootDetection();
                }
            } else {
                rootDetection.startOnDeviceManifestRootDetection();
            }
            // enable triggers for FSM based root detection
            if (enablementGroup.shouldEnableFsmBasedRootDetection()) {
                rootDetection.enableFSMRootDetectionTriggers();
            }

            // The periodic SELinux, UDS and su pty scans are scheduled only on periodic runs,
            // never on on-demand ones.
            if (enablementGroup.shouldSchedulePeriodicRootDetection()){
                rootDetection.scheduleSelinuxRootDetection();
                rootDetection.scheduleUdsRootDetection();
                rootDetection.scheduleSuPtyScanRootDetection();
            }
        }

        // same scheduling should be done irrespective of on-demand or periodic scan
        rootDetection.startProcAuditScanRootDetection();
        rootDetection.startPidScanRootDetection();

        // Unboxes the static Boolean. The batch runs only when no earlier batch is still waiting
        // for reportDeviceScan, so two runs before a report start the quick scans once.
        if (!scanStarted) {
            // Clearing the primary flags and the last device result makes the new batch start from
            // an unknown result.
            primaryScanFlagState.reset();
            lastDeviceScanResult = null;
            scanStarted = true;

            // Quick detection is skipped in ENTERPRISE mode, while every other scan in this batch
            // runs in all modes.
            if (sdkMode != SdkMode.ENTERPRISE) {
                rootDetection.startQuickRootDetection();
            }
            rootDetection.startSelinuxRootDetection();
            rootDetection.startUdsRootDetection();
            rootDetection.startSuPtyScanRootDetection();
            rootDetection.startSlashDevScanRootDetection();
            rootDetection.startQuickProcAuditScanRootDetection();
            rootDetection.startPropScanRootDetection();
            rootDetection.startProcMemScanRootDetection();
            rootDetection.startProcAttrPrevScanRootDetection();
            rootDetection.startProcMountScanRootDetection();

        }

        // Returns success whatever the scans later find, because scan results are delivered
        // separately through the report methods.
        return ExecutionResult.RESULT_SUCCESS;
    }

    @Override
    public ExecutionResult onTaskConditionChanged(ExecutionParams executionParams) {
        // Returns null, so a condition change gives the scheduler no result.
        return null;
    }

    /**
     * Synchronized with the other report methods, so building statuses and calling listeners
     * happen one at a time on this instance. Clearing scanStarted lets the next onRunTask start a
     * new quick scan batch.
     */
    public synchronized void reportDeviceScan(boolean isSafe, String reportId, long reportedTime) {
        scanStarted = false;
        SdkDeviceSecurityStatusImpl deviceSecurityStatus = null;
        lastDeviceScanResult = isSafe;

        ScanListenerHolder.QueueingScanListener scanListener = scanResultNotifier.getListener();
        // Safe maps to severity NONE and unsafe to HIGH. The status goes to the queueing
        // listener's onDeviceScanComplete.
        deviceSecurityStatus = new SdkDeviceSecurityStatusImpl(isSafe,
                isSafe ? SdkDeviceSecurityStatus.Severity.NONE : SdkDeviceSecurityStatus.Severity.HIGH,
                reportId, reportedTime);
        scanListener.onDeviceScanComplete(deviceSecurityStatus);
    }

    public synchronized void reportAdvancedDeviceScan(boolean isSafe, String reportId, long reportedTime){
        lastAdvancedScanResult = isSafe;
        ScanListenerHolder.QueueingScanListener scanListener = scanResultNotifier.getListener();
        SdkDeviceSecurityStatusImpl deviceSecurityStatus = null;
        deviceSecurityStatus = new SdkDeviceSecurityStatusImpl(isSafe,
                isSafe ? SdkDeviceSecurityStatus.Severity.NONE : SdkDeviceSecurityStatus.Severity.HIGH,
                reportId, reportedTime);
        // Unlike reportDeviceScan, this calls the listener's delegate directly instead of the
        // queueing listener, and it leaves scanStarted unchanged.
        scanListener.delegate.onAdvancedDeviceScanComplete(deviceSecurityStatus);
    }

    public synchronized void reportScanIfChanged(boolean isSafe, String reportId, long reportedTime){
        // In ENTERPRISE mode the isSafe argument and the report id are ignored. A pending fallback
        // report is sent as safe with no id, and the fallback state is then reset so it is sent
        // only once.
        if (sdkMode == SdkMode.ENTERPRISE) {
            if(fallbackScanFlagState.shouldReport()){
                reportAdvancedDeviceScan(true, null, reportedTime);
                fallbackScanFlagState.reset();
            }
        } else { // first result: report when unsafe or when a report is pending; later: report on change
            // On a first result, safe with no pending fallback sends nothing and leaves
            // lastAdvancedScanResult null, so the next result still counts as the first. An unsafe
            // result is sent and sets the field to false.
            if(lastAdvancedScanResult == null){
                if(!isSafe || fallbackScanFlagState.shouldReport()) {
                    reportAdvancedDeviceScan(isSafe, reportId, reportedTime);
                    if(fallbackScanFlagState.shouldReport())
                        fallbackScanFlagState.reset();
                }
            }else if(lastAdvancedScanResult != isSafe){
                reportAdvancedDeviceScan(isSafe, reportId, reportedTime);
            }
        }
    }
}
