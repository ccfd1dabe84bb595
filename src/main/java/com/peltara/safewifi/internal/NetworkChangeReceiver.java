package com.peltara.safewifi.internal;

import com.peltara.networksecurity.network.NetworkIdentity;
import com.peltara.networksecurity.network.NetworkStateListener;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

/**
 * SafeWifi's listener of network state changes: logs them (probes and disconnect events reach
 * SafeWifi through its event publisher).
 */
public final class NetworkChangeReceiver implements NetworkStateListener {
    public static final Logger LOG = LoggerFactory.getLogger(NetworkChangeReceiver.class);

    @Override
    public void onNetworkStateChanged(int networkType, NetworkState state, NetworkIdentity identity,
            NetworkStateChangeReason reason) {
        LOG.debug("Network Security [safe-wifi] network {} of type {} is {} ({})", identity, networkType, state, reason);
    }
}
