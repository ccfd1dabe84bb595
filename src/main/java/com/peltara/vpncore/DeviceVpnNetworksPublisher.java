package com.peltara.vpncore;

/**
 * Tells one registered listener whether third-party VPN networks are on the device.
 */
public interface DeviceVpnNetworksPublisher {
    void registerListener(DeviceVpnNetworksListener listener);

    void unregisterListener();

    boolean shouldPublish();

    boolean hasThirdPartyVpnNetworks();

    void publishVpnNetworkChanges();

    void publishVpnNetworkChanges(boolean hasThirdPartyVpn);

    interface DeviceVpnNetworksListener {
        void onVpnNetworksChanged(boolean hasThirdPartyVpn);
    }
}
