package com.peltara.networksecurity;

import com.peltara.bluffdale.enums.ProbingTrigger;
import com.peltara.networksecurity.network.NetworkIdentity;

/**
 * Receives the results of network security: probing started, a new network state, a network
 * disconnected.
 */
public interface NetworkSecurityEventPublisher {
    void onProbingStarted(NetworkIdentity networkIdentity, ProbingTrigger trigger);

    void onNewNetworkState(NetworkSecurityStatus networkSecurityStatus);

    void onNetworkDisconnected(NetworkIdentity networkIdentity);
}
