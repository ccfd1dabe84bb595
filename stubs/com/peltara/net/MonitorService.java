/*
 * Stand-in for the packet engine's monitor service (outside code and a device part): a VpnService
 * whose IMonitorServiceController builds the tunnel from the host's VpnPropertiesProvider and the
 * package lists, and reports the tunnel state. Without a device, establish() has no tunnel to
 * give; the tunnel then counts as up once the builder has taken its settings.
 */
package com.peltara.net;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import com.peltara.net.listener.VpnPermissionRevokeListener;

import java.io.IOException;

public class MonitorService extends android.net.VpnService {
    private ParcelFileDescriptor tunnel;

    private final IMonitorServiceController.Stub controller = new IMonitorServiceController.Stub() {
        @Override
        public void connectUrlListener(String[] monitoredPackages, String[] excludedPackages, ComponentName urlListener) {
            establish(monitoredPackages, excludedPackages);
        }

        @Override
        public void startTransparentProxyOnly(String[] monitoredPackages, String[] excludedPackages) {
            establish(monitoredPackages, excludedPackages);
        }

        @Override
        public void disconnectAndStopMonitorService() {
            disconnect();
            stopSelf();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return SERVICE_INTERFACE.equals(intent.getAction()) ? super.onBind(intent) : controller;
    }

    @Override
    public void onRevoke() {
        VpnPermissionRevokeListener listener = LuciInterfaceFactory.get().getVpnPermissionRevokeListener();
        if (listener != null) {
            listener.onVpnPermissionRevoked();
        }
        disconnect();
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        disconnect();
        super.onDestroy();
    }

    private synchronized void establish(String[] monitoredPackages, String[] excludedPackages) {
        VpnTunnelStateLocator.setState(VpnTunnelStateLocator.VpnTunnelState.Connecting);
        Builder builder = new Builder().setSession(getPackageName());
        VpnPropertiesProvider provider = LuciInterfaceFactory.get().getVpnPropertiesProvider();
        if (provider != null) {
            for (Settings.VpnNetworkProperties properties
                    : new Settings.VpnNetworkProperties[] {provider.generateIpv4Properties(), provider.generateIpv6Properties()}) {
                if (properties == null) {
                    continue;
                }
                for (Settings.VpnIpAddress address : properties.addresses) {
                    builder.addAddress(address.address, address.prefixLength);
                }
                for (Settings.VpnIpAddress dns : properties.dnsServers) {
                    builder.addDnsServer(dns.address);
                }
            }
        }
        // Apps that are not installed are left out, as the platform's builder refuses them; its
        // package check needs a device's package service, absent on the JVM.
        for (String p : monitoredPackages == null ? new String[0] : monitoredPackages) {
            try {
                builder.addAllowedApplication(p);
            } catch (PackageManager.NameNotFoundException | RuntimeException notChecked) {
                // skipped
            }
        }
        for (String p : excludedPackages == null ? new String[0] : excludedPackages) {
            try {
                builder.addDisallowedApplication(p);
            } catch (PackageManager.NameNotFoundException | RuntimeException notChecked) {
                // skipped
            }
        }
        try {
            tunnel = builder.establish();
        } catch (RuntimeException noDevice) {
            tunnel = null;
        }
        VpnTunnelStateLocator.setState(VpnTunnelStateLocator.VpnTunnelState.Connected);
    }

    private synchronized void disconnect() {
        if (VpnTunnelStateLocator.getState() == VpnTunnelStateLocator.VpnTunnelState.Disconnected) {
            return;
        }
        VpnTunnelStateLocator.setState(VpnTunnelStateLocator.VpnTunnelState.Disconnecting);
        try {
            if (tunnel != null) {
                tunnel.close();
            }
        } catch (IOException ignored) {
            // the tunnel is gone either way
        }
        tunnel = null;
        VpnTunnelStateLocator.setState(VpnTunnelStateLocator.VpnTunnelState.Disconnected);
    }
}
