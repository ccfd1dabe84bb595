package com.peltara.vpncore.internal;

import com.peltara.androidcommons.network.NetworkInfoProvider;
import com.peltara.net.Luci;
import com.peltara.vpncore.dotinterop.PrivateDnsEncryptionModeProvider;

/**
 * The engine's private-DNS interop mode for the active network's private DNS mode.
 */
public final class PrivateDnsEncryptionModeProviderImpl implements PrivateDnsEncryptionModeProvider {
    private final NetworkInfoProvider networkInfoProvider;

    public PrivateDnsEncryptionModeProviderImpl(NetworkInfoProvider networkInfoProvider) {
        this.networkInfoProvider = networkInfoProvider;
    }

    @Override
    public Luci.PrivateDnsInteropMode getPrivateDnsEncryptionMode() {
        switch (networkInfoProvider.getPrivateDnsMode()) {
            case STRICT:
                return Luci.PrivateDnsInteropMode.STRICT;
            case OPPORTUNISTIC:
                return Luci.PrivateDnsInteropMode.OPPORTUNISTIC;
            default:
                return Luci.PrivateDnsInteropMode.NONE;
        }
    }
}
