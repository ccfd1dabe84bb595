package com.peltara.safewifi;

import com.peltara.androidcommons.util.WifiSecurityType;
import com.peltara.bluffdale.enums.AnomalousProperties;
import com.peltara.bluffdale.enums.NetworkType;
import com.peltara.bluffdale.messages.security.ProxyConfiguration;
import com.peltara.bluffdale.messages.security.VpnConfiguration;

import java.util.List;

/**
 * The network a SafeWifi probe ran on, with the anomalies it found.
 */
public abstract class SafeWifiNetworkInfo {
    public abstract String getNetworkName();

    public abstract String getBssid();

    public abstract List<AnomalousProperties> getAnomalousProperties();

    public abstract NetworkType getNetworkType();

    public abstract boolean getConnected();

    public abstract ProxyConfiguration getProxyConfiguration();

    public abstract List<String> getDnsIpAddresses();

    public abstract VpnConfiguration getVpnConfiguration();

    public abstract String getAccessPointHostName();

    public abstract WifiSecurityType getWifiSecurityType();

    public static Builder builder() {
        return new SafeWifiNetworkInfoValue.SafeWifiNetworkInfoBuilder();
    }

    public abstract static class Builder {
        public abstract Builder setNetworkName(String networkName);

        public abstract Builder setBssid(String bssid);

        public abstract Builder setAnomalousProperties(List<AnomalousProperties> anomalousProperties);

        public abstract Builder setNetworkType(NetworkType networkType);

        public abstract Builder setConnected(boolean connected);

        public abstract Builder setProxyConfiguration(ProxyConfiguration proxyConfiguration);

        public abstract Builder setDnsIpAddresses(List<String> dnsIpAddresses);

        public abstract Builder setVpnConfiguration(VpnConfiguration vpnConfiguration);

        public abstract Builder setAccessPointHostName(String accessPointHostName);

        public abstract Builder setWifiSecurityType(WifiSecurityType wifiSecurityType);

        public abstract SafeWifiNetworkInfo build();
    }
}
