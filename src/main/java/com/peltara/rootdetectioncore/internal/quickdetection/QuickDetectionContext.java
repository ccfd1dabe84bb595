package com.peltara.rootdetectioncore.internal.quickdetection;

import com.peltara.rootdetectioncore.internal.RootDetectionListenerWrapper;

/**
 * Where quick detection publishes: the listeners registered with RootDetection. Tasks lock on it
 * so their statuses go out one at a time.
 */
public final class QuickDetectionContext {
    public final RootDetectionListenerWrapper publisherProvider;

    public QuickDetectionContext() {
        this(new RootDetectionListenerWrapper());
    }

    public QuickDetectionContext(RootDetectionListenerWrapper publisherProvider) {
        this.publisherProvider = publisherProvider;
    }
}
