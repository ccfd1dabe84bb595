package com.peltara.networksecurity.deviceconfig;

import com.peltara.networksecurity.ProbingStrategy;

/**
 * Source of the MITM config that network security probes with.
 */
public interface MitmConfigProvider {
    MitmConfig readMitmConfig();

    void addUpdateListener(UpdateListener listener);

    void removeAllUpdateListeners();

    ProbingStrategy getProbingStrategy();

    boolean isBackChannelAllowed();

    boolean isDebugEnabled();

    interface UpdateListener {
        void onConfigUpdated(MitmConfig mitmConfig);
    }
}
