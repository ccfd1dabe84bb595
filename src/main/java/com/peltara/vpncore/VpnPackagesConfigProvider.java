package com.peltara.vpncore;

public interface VpnPackagesConfigProvider {
    VpnPackagesConfig provideVpnPackagesConfig();
}
