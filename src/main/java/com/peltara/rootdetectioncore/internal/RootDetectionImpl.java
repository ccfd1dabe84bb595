package com.peltara.rootdetectioncore.internal;

import android.content.Context;

import com.peltara.acron.scheduler.TaskSchedulerAccessor;
import com.peltara.acron.scheduler.task.TaskInfo;
import com.peltara.rootdetectioncore.RootDetection;
import com.peltara.rootdetectioncore.RootDetectionListener;
import com.peltara.rootdetectioncore.internal.db.RootDetectionStore;
import com.peltara.rootdetectioncore.internal.manifestdetection.ondevice.OnDeviceManifestDetector;
import com.peltara.rootdetectioncore.internal.pidscandetection.PidScanDetectionFactory;
import com.peltara.rootdetectioncore.internal.processdetection.IsolatedProcessDetector;
import com.peltara.rootdetectioncore.internal.procattrprevscandetection.ProcAttrPrevScanDetector;
import com.peltara.rootdetectioncore.internal.procauditscandetection.ProcAuditScanDetector;
import com.peltara.rootdetectioncore.internal.procmountdetection.ProcMountScanDetector;
import com.peltara.rootdetectioncore.internal.quickdetection.QuickDetector;
import com.peltara.rootdetectioncore.internal.selinuxdetection.SelinuxRootDetectionManagerFactory;
import com.peltara.rootdetectioncore.internal.selinuxdetection.SelinuxTaskExecutorHolder;
import com.peltara.rootdetectioncore.internal.slashdevscandetection.SlashDevScanDetector;
import com.peltara.rootdetectioncore.internal.suptyscandetection.SuPtyScanInvestigatorHolder;
import com.peltara.rootdetectioncore.internal.suptyscandetection.SuPtyScanRootDetectionManagerFactory;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.concurrent.TimeUnit;

/**
 * Drives the detectors of this tree. Detectors are built on first use; each start queues a scan on
 * the detector's own executor and each stop clears its category; the isolated-process mount scan
 * runs with the mount scan. Detectors with no code in this tree (UDS, prop scan, remote manifest,
 * process memory, FSM triggers) log that they are not available.
 */
public class RootDetectionImpl implements RootDetection {
    private static final Logger LOGGER = LoggerFactory.getLogger(RootDetectionImpl.class);
    static final String SU_PTY_TASK = "RootDetection.SU_PTY_SCAN";
    static final String SELINUX_TASK = "RootDetection.SELINUX_SCAN";

    private final Context context;
    private final TaskSchedulerAccessor taskSchedulerAccessor;
    private final RootDetectionRuleRegistry ruleRegistry;
    private DetectionScanner quick;
    private DetectionScanner onDeviceManifest;
    private DetectionScanner pidScan;
    private DetectionScanner slashDevScan;
    private DetectionScanner procAuditScan;
    private DetectionScanner quickProcAuditScan;
    private DetectionScanner procAttrPrevScan;
    private DetectionScanner procMountScan;
    private DetectionScanner isolatedProcessScan;

    public RootDetectionImpl(Context context, TaskSchedulerAccessor taskSchedulerAccessor) {
        this.context = context;
        this.taskSchedulerAccessor = taskSchedulerAccessor;
        this.ruleRegistry = new RootDetectionRuleRegistry();
    }

    /** Builds the detectors; a detector given here is used instead of the default one. */
    public RootDetectionImpl(Context context, TaskSchedulerAccessor taskSchedulerAccessor,
                             DetectionScanner procMountScan) {
        this(context, taskSchedulerAccessor);
        this.procMountScan = procMountScan;
    }

    @Override
    public synchronized void initialize() {
        if (quick == null) {
            quick = new QuickDetector();
            onDeviceManifest = new OnDeviceManifestDetector(context);
            pidScan = new PidScanDetectionFactory(context, ruleRegistry).createInvestigator();
            slashDevScan = new SlashDevScanDetector(context, ruleRegistry);
            procAuditScan = new ProcAuditScanDetector(context, ruleRegistry, false);
            quickProcAuditScan = new ProcAuditScanDetector(context, ruleRegistry, true);
            procAttrPrevScan = new ProcAttrPrevScanDetector(context);
            isolatedProcessScan = new IsolatedProcessDetector(context, ruleRegistry);
            if (procMountScan == null) {
                procMountScan = new ProcMountScanDetector(context);
            }
        }
    }

    @Override
    public void registerListener(RootDetectionListener listener) {
        RootDetectionListenerWrapper.register(listener);
    }

    @Override
    public void unregisterListener(RootDetectionListener listener) {
        RootDetectionListenerWrapper.unregister(listener);
    }

    @Override
    public void clearDb() {
        RootDetectionStore.getInstance(context).clear();
    }

    private void start(DetectionScanner scanner, String name) {
        initialize();
        LOGGER.debug("[root-detection] starting {}", name);
        scanner.start();
    }

    private void stop(DetectionScanner scanner) {
        if (scanner != null) {
            scanner.stop();
        }
    }

    private static void unavailable(String name) {
        LOGGER.info("[root-detection] {} detection is not in this build", name);
    }

    @Override
    public void startQuickRootDetection() {
        initialize();
        start(quick, "quick");
    }

    @Override
    public void startOnDeviceManifestRootDetection() {
        initialize();
        start(onDeviceManifest, "on-device manifest");
    }

    @Override
    public void stopOnDeviceManifestRootDetection() {
        stop(onDeviceManifest);
    }

    @Override
    public void scheduleRemoteManifestRootDetection() {
        unavailable("remote manifest");
    }

    @Override
    public void stopRemoteManifestRootDetection() {
    }

    @Override
    public void startSelinuxRootDetection() {
        new SelinuxTaskExecutorHolder(context).getOrCreateExecutor().start();
    }

    /** The SELinux check runs every 30 minutes through acron. */
    @Override
    public void scheduleSelinuxRootDetection() {
        TaskInfo taskInfo = new TaskInfo.Builder(SELINUX_TASK, SelinuxRootDetectionManagerFactory.class)
                .setPeriodic(TimeUnit.MINUTES.toMillis(30))
                .build();
        taskSchedulerAccessor.get().scheduleIfNotPending(taskInfo);
    }

    @Override
    public void stopSelinuxRootDetection() {
        taskSchedulerAccessor.get().cancel(SELINUX_TASK);
        new SelinuxTaskExecutorHolder(context).getOrCreateExecutor().stop();
    }

    @Override
    public void startUdsRootDetection() {
        unavailable("UDS");
    }

    @Override
    public void scheduleUdsRootDetection() {
        unavailable("UDS");
    }

    @Override
    public void stopUdsRootDetection() {
    }

    @Override
    public void startSuPtyScanRootDetection() {
        initialize();
        new SuPtyScanInvestigatorHolder(context).getInvestigator().start();
    }

    /** The su pty scan runs every 30 minutes through acron. */
    @Override
    public void scheduleSuPtyScanRootDetection() {
        TaskInfo taskInfo = new TaskInfo.Builder(SU_PTY_TASK, SuPtyScanRootDetectionManagerFactory.class)
                .setPeriodic(TimeUnit.MINUTES.toMillis(30))
                .build();
        taskSchedulerAccessor.get().scheduleIfNotPending(taskInfo);
    }

    @Override
    public void stopSuPtyScanRootDetection() {
        taskSchedulerAccessor.get().cancel(SU_PTY_TASK);
        new SuPtyScanInvestigatorHolder(context).getInvestigator().stop();
    }

    @Override
    public void startPidScanRootDetection() {
        initialize();
        start(pidScan, "pid scan");
    }

    @Override
    public void stopPidScanRootDetection() {
        stop(pidScan);
    }

    @Override
    public void startSlashDevScanRootDetection() {
        initialize();
        start(slashDevScan, "/dev scan");
    }

    @Override
    public void stopSlashDevScanRootDetection() {
        stop(slashDevScan);
    }

    @Override
    public void startProcAuditScanRootDetection() {
        initialize();
        start(procAuditScan, "audit scan");
    }

    @Override
    public void stopProcAuditScanRootDetection() {
        stop(procAuditScan);
    }

    @Override
    public void startQuickProcAuditScanRootDetection() {
        initialize();
        start(quickProcAuditScan, "quick audit scan");
    }

    @Override
    public void stopQuickProcAuditScanRootDetection() {
        stop(quickProcAuditScan);
    }

    @Override
    public void startPropScanRootDetection() {
        unavailable("prop scan");
    }

    @Override
    public void stopPropScanRootDetection() {
    }

    @Override
    public void startProcMemScanRootDetection() {
        unavailable("process memory");
    }

    @Override
    public void stopProcMemScanRootDetection() {
    }

    @Override
    public void startProcAttrPrevScanRootDetection() {
        initialize();
        start(procAttrPrevScan, "attr/prev scan");
    }

    @Override
    public void stopProcAttrPrevScanRootDetection() {
        stop(procAttrPrevScan);
    }

    @Override
    public void startProcMountScanRootDetection() {
        initialize();
        start(procMountScan, "mount scan");
        isolatedProcessScan.start();
    }

    @Override
    public void stopProcMountScanRootDetection() {
        stop(procMountScan);
        stop(isolatedProcessScan);
    }

    @Override
    public void enableFSMRootDetectionTriggers() {
        unavailable("FSM trigger");
    }

    @Override
    public void disableFSMRootDetectionTriggers() {
    }
}
