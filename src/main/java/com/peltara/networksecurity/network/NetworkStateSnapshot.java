package com.peltara.networksecurity.network;

import com.peltara.javacommons.Clock;

/**
 * The state of one network and when it was entered.
 */
public final class NetworkStateSnapshot {
    public final NetworkStateListener.NetworkState state;
    public final NetworkIdentity networkIdentity;
    public final long receivedAt;

    public NetworkStateSnapshot(NetworkStateListener.NetworkState state, NetworkIdentity networkIdentity, Clock clock) {
        this.state = state;
        this.networkIdentity = networkIdentity;
        this.receivedAt = clock.currentTimeMillis();
    }

    @Override
    public String toString() {
        return "NetworkStateSnapshot{state=" + state + ", identity=" + networkIdentity + ", receivedAt=" + receivedAt + '}';
    }
}
