package com.peltara.rootdetectioncore;

/**
 * How root detection reports: whether MONITOR responses are reported, whether detections also
 * become local OS threats, and whether the client scans on its own (SNAPSHOT) or alongside the
 * cloud's manifest analysis (HYBRID).
 */
public class RootDetectionConfigProvider {
    public enum ClientDetectionType {
        SNAPSHOT, HYBRID
    }

    private final boolean reportMonitorResponse;
    private final boolean localThreatGeneration;
    private final ClientDetectionType clientDetectionType;

    public RootDetectionConfigProvider(boolean reportMonitorResponse, boolean localThreatGeneration,
                                       ClientDetectionType clientDetectionType) {
        this.reportMonitorResponse = reportMonitorResponse;
        this.localThreatGeneration = localThreatGeneration;
        this.clientDetectionType = clientDetectionType;
    }

    public boolean shouldReportMonitorResponse() {
        return reportMonitorResponse;
    }

    public boolean shouldEnableLocalThreatGeneration() {
        return localThreatGeneration;
    }

    public ClientDetectionType getClientDetectionType() {
        return clientDetectionType;
    }
}
