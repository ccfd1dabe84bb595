package com.peltara.vpncore.internal;

import com.peltara.net.LuciInterfaceFactory;
import com.peltara.net.VpnPropertiesProvider;
import com.peltara.net.VpnTunnelStateLocator;
import com.peltara.net.VpnTunnelStateLocator.VpnTunnelState;

import rx.Observable;

/**
 * Constants of the tunnel, and the deconfliction priority of the packet engine's running tunnel.
 */
public final class VpnConstants {
    /** Port at which the tunnel intercepts the engine's management requests. */
    public static final int LUCI_VPN_LCRM_PORT = 18787;

    /**
     * Emits the priority of this app's tunnel when it is connected, and completes empty when no
     * tunnel of this app runs, since then the active VPN is not ours.
     */
    public Observable<Integer> getLuciPriority() {
        return Observable.defer(() -> {
            VpnPropertiesProvider provider = LuciInterfaceFactory.get().getVpnPropertiesProvider();
            if (provider == null || VpnTunnelStateLocator.getState() != VpnTunnelState.Connected) {
                return Observable.empty();
            }
            return Observable.just(provider.providesVpnDeconflictionPriority());
        });
    }
}
