package com.peltara.networksecurity;

import com.peltara.acron.scheduler.TaskSchedulerAccessor;
import com.peltara.bluffdale.enums.ProbingTrigger;
import com.peltara.networksecurity.deviceconfig.MitmConfigProvider;
import com.peltara.networksecurity.network.NetworkStateListener;

/**
 * Network security: MITM probing, captive-portal detection and network state tracking.
 */
public interface NetworkSecurity {
    void init(MitmConfigProvider mitmConfigProvider, NetworkSecurityEventPublisher eventPublisher,
            TaskSchedulerAccessor taskSchedulerAccessor);

    void requestProbing(ProbingTrigger trigger);

    void requestRouteClearOnVpnDisconnect();

    void shutdown();

    void addNetworkStateListener(NetworkStateListener listener);

    void removeNetworkStateListener(NetworkStateListener listener);
}
