package com.peltara.safebrowsingcore;

import com.peltara.androidcommons.factory.SingletonHolderWithoutArgs;
import com.peltara.safebrowsingcore.internal.CachedUrlDetectionEventStore;

/**
 * Network statistics of safe browsing; also holds the process's detection event store.
 */
public class NetworkStatistics {
    public static final SingletonHolderWithoutArgs<DetectionEventStore> detectionEventStoreHolder =
            new SingletonHolderWithoutArgs<>(CachedUrlDetectionEventStore::new);

    public static DetectionEventStore getInstance() {
        return detectionEventStoreHolder.getInstance();
    }
}
