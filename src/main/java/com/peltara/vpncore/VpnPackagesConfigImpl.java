package com.peltara.vpncore;

import java.util.List;

public final class VpnPackagesConfigImpl implements VpnPackagesConfig {
    private final List<String> monitoredPackages;
    private final List<String> excludedPackages;

    public VpnPackagesConfigImpl(List<String> monitoredPackages, List<String> excludedPackages) {
        this.monitoredPackages = monitoredPackages;
        this.excludedPackages = excludedPackages;
    }

    @Override
    public List<String> getMonitoredPackages() {
        return monitoredPackages;
    }

    @Override
    public List<String> getExcludedPackages() {
        return excludedPackages;
    }
}
