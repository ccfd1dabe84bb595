package com.peltara.vpncore;

import java.util.List;

/**
 * The apps whose traffic the VPN monitors, or the apps it leaves out.
 */
public interface VpnPackagesConfig {
    List<String> getMonitoredPackages();

    List<String> getExcludedPackages();
}
