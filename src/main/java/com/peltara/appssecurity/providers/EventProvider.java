package com.peltara.appssecurity.providers;

import com.peltara.appssecurity.security.ScanScope;
import com.peltara.appssecurity.security.warning.Incident;
import com.peltara.scan.IScannableResource;
import com.peltara.security.threatnet.kb.Assessment;
import com.peltara.security.threatnet.kb.ResponseKind;
import com.peltara.security.threatnet.kb.ThreatClassification;

/**
 * Where the scanner reports detections, resolutions and scan ends (the SDK's ScanEventProvider).
 */
public interface EventProvider {
    void onMonitorableThreatDetected(Incident incident, ScanScope scope, boolean isDuplicated);

    void onThreatDetectionRateLimitReached(IScannableResource resource);

    void onFileMoved(String oldURI, String newURI);

    void onResourceScanned(IScannableResource resource);

    void onLookoutUpdated();

    void onWarnableThreatDetected(Incident incident, ScanScope scope, boolean isDuplicated);

    void onIncidentResolved(long incidentTimestamp, String incidentGuid, ResponseKind responseKind,
                            IScannableResource resource, String previousURI, String originalName, Assessment assessment);

    void onIgnorableAppThreatDetected(Incident incident, ScanScope scanScope);

    void onScanThreadFinished();

    void onFullScan(int threatsDetected, int resourcesScanned, int failedResources,
                    ThreatClassification[] classifications, int[] counts, ScanScope scanScope);

    void onFullScanFailed(int appsFailed, int filesFailed, int totalApps, ThreatClassification[] categories,
                          int[] counts, ScanScope scanScope, Throwable cause);
}
