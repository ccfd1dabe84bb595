package com.peltara.networksecurity.network;

/**
 * Hears the state changes of the watched networks.
 */
public interface NetworkStateListener {
    enum NetworkState {
        DISCONNECTED, EVALUATING, CAPTIVE_PORTAL, ACTIVE
    }

    enum NetworkStateChangeReason {
        NETWORK_CHANGED, NETWORK_PROPERTY_CHANGED
    }

    void onNetworkStateChanged(int networkType, NetworkState state, NetworkIdentity identity,
            NetworkStateChangeReason reason);
}
