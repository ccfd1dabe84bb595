package com.peltara.networksecurity.internal;

import com.peltara.networksecurity.network.NetworkIdentity;
import com.peltara.networksecurity.network.NetworkStateListener;

/**
 * Hears that a network changed.
 */
public interface NetworkChangeCallback {
    void onNetworkStateChanged(NetworkIdentity identity, NetworkStateListener.NetworkStateChangeReason reason);
}
