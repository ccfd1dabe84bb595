package com.peltara.metronclient;

/**
 * How one telemetry message type is treated: a detection event triggers a threat poll once sent.
 */
public class MetronSenderConfig {
    private final boolean detectionEvent;

    public MetronSenderConfig(boolean detectionEvent) {
        this.detectionEvent = detectionEvent;
    }

    public boolean isDetectionEvent() {
        return detectionEvent;
    }
}
