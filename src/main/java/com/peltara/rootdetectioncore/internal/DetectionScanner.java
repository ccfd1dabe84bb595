package com.peltara.rootdetectioncore.internal;

/**
 * One root detector: start queues a scan, stop clears what it reported.
 */
public interface DetectionScanner {
    void start();

    void stop();
}
