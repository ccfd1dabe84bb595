package com.peltara.rootdetectioncore;

/**
 * The device's root detectors. Each start runs its detector off the caller's thread; results reach
 * the registered listeners.
 */
public interface RootDetection {
    void initialize();

    void registerListener(RootDetectionListener listener);

    void unregisterListener(RootDetectionListener listener);

    /** Forgets every stored detection. */
    void clearDb();

    void startQuickRootDetection();

    void startOnDeviceManifestRootDetection();

    void stopOnDeviceManifestRootDetection();

    void scheduleRemoteManifestRootDetection();

    void stopRemoteManifestRootDetection();

    void startSelinuxRootDetection();

    void scheduleSelinuxRootDetection();

    void stopSelinuxRootDetection();

    void startUdsRootDetection();

    void scheduleUdsRootDetection();

    void stopUdsRootDetection();

    void startSuPtyScanRootDetection();

    void scheduleSuPtyScanRootDetection();

    void stopSuPtyScanRootDetection();

    void startPidScanRootDetection();

    void stopPidScanRootDetection();

    void startSlashDevScanRootDetection();

    void stopSlashDevScanRootDetection();

    void startProcAuditScanRootDetection();

    void stopProcAuditScanRootDetection();

    void startQuickProcAuditScanRootDetection();

    void stopQuickProcAuditScanRootDetection();

    void startPropScanRootDetection();

    void stopPropScanRootDetection();

    void startProcMemScanRootDetection();

    void stopProcMemScanRootDetection();

    void startProcAttrPrevScanRootDetection();

    void stopProcAttrPrevScanRootDetection();

    void startProcMountScanRootDetection();

    void stopProcMountScanRootDetection();

    void enableFSMRootDetectionTriggers();

    void disableFSMRootDetectionTriggers();
}
