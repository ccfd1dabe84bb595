/*
 * Holds one Wi-Fi network's description as ten final fields read through the SafeWifiNetworkInfo
 * getters, with value-based equality, hashing and text form. Instances are normally made by the
 * nested builder, which rejects a missing network name or an unset connected flag. Equality
 * compares against any SafeWifiNetworkInfo through its getters and treats a null field as equal
 * only to null. hashCode mixes the same ten fields, so equal values hash alike. The two lists are
 * kept as the references passed in.
 */
package com.peltara.safewifi;

import com.peltara.androidcommons.util.WifiSecurityType;
import com.peltara.bluffdale.enums.AnomalousProperties;
import com.peltara.bluffdale.enums.NetworkType;
import com.peltara.bluffdale.messages.security.ProxyConfiguration;
import com.peltara.bluffdale.messages.security.VpnConfiguration;

import java.util.List;

/**
 * Immutable value class representing SafeWifiNetworkInfo
 */
public final class SafeWifiNetworkInfoValue extends SafeWifiNetworkInfo {
    /**
     * equals and hashCode call methods on this field directly, so callers of the public
     * constructor must pass a non-null name; the builder enforces this.
     */
    public final String networkName;
    public final String bssid;
    /**
     * The lists are stored as given, so later changes made through the caller's reference show up
     * in this value and in its equality and hash.
     */
    public final List<AnomalousProperties> anomalousProperties;
    public final NetworkType networkType;
    public final boolean connected;
    public final ProxyConfiguration proxyConfiguration;
    public final List<String> dnsIpAddresses;
    public final VpnConfiguration vpnConfiguration;
    public final String accessPointHostName;
    public final WifiSecurityType wifiSecurityType;


    public SafeWifiNetworkInfoValue(String networkName, String bssid, List<AnomalousProperties> anomalousProperties, NetworkType networkType, boolean connected, ProxyConfiguration proxyConfiguration, List<String> dnsIpAddresses, VpnConfiguration vpnConfiguration, String accessPointHostName, WifiSecurityType wifiSecurityType) {
        this.networkName = networkName;
        this.bssid = bssid;
        this.anomalousProperties = anomalousProperties;
        this.networkType = networkType;
        this.connected = connected;
        this.proxyConfiguration = proxyConfiguration;
        this.dnsIpAddresses = dnsIpAddresses;
        this.vpnConfiguration = vpnConfiguration;
        this.accessPointHostName = accessPointHostName;
        this.wifiSecurityType = wifiSecurityType;
    }

    @Override
    public String getNetworkName() {
        return networkName;
    }

    @Override
    public String getBssid() {
        return bssid;
    }

    @Override
    public List<AnomalousProperties> getAnomalousProperties() {
        return anomalousProperties;
    }

    @Override
    public NetworkType getNetworkType() {
        return networkType;
    }

    @Override
    public boolean getConnected() {
        return connected;
    }

    @Override
    public ProxyConfiguration getProxyConfiguration() {
        return proxyConfiguration;
    }


    @Override
    public List<String> getDnsIpAddresses() {
        return dnsIpAddresses;
    }

    @Override
    public VpnConfiguration getVpnConfiguration() {
        return vpnConfiguration;
    }

    @Override
    public String getAccessPointHostName() {
        return accessPointHostName;
    }

    @Override
    public WifiSecurityType getWifiSecurityType() {
        return wifiSecurityType;
    }

    @Override
    public String toString() {
        // The text starts with SafeWifiNetworkInfo rather than this class's name and prints every
        // field, with null fields shown as null.
        return "SafeWifiNetworkInfo{"
                + "networkName=" + networkName + ", "
                + "bssid=" + bssid + ", "
                + "anomalousProperties=" + anomalousProperties + ", "
                + "networkType=" + networkType + ", "
                + "connected=" + connected + ", "
                + "proxyConfiguration=" + proxyConfiguration + ", "
                + "dnsIpAddresses=" + dnsIpAddresses + ", "
                + "vpnConfiguration=" + vpnConfiguration + ", "
                + "accessPointHostName=" + accessPointHostName + ", "
                + "wifiSecurityType=" + wifiSecurityType
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Any SafeWifiNetworkInfo qualifies, so the comparison goes through the other object's
        // getters rather than its fields.
        if (o instanceof SafeWifiNetworkInfo) {
            SafeWifiNetworkInfo that = (SafeWifiNetworkInfo) o;
            // The primitive connected flag compares with ==. The list fields compare by
            // List.equals, element by element in order.
            return this.networkName.equals(that.getNetworkName())
                    && (this.bssid == null ? that.getBssid() == null : this.bssid.equals(that.getBssid()))
                    && (this.anomalousProperties == null ? that.getAnomalousProperties() == null : this.anomalousProperties.equals(that.getAnomalousProperties()))
                    && (this.networkType == null ? that.getNetworkType() == null : this.networkType.equals(that.getNetworkType()))
                    && (this.connected == that.getConnected())
                    && (this.proxyConfiguration == null ? that.getProxyConfiguration() == null : this.proxyConfiguration.equals(that.getProxyConfiguration()))
                    && (this.dnsIpAddresses == null ? that.getDnsIpAddresses() == null : this.dnsIpAddresses.equals(that.getDnsIpAddresses()))
                    && (this.vpnConfiguration == null ? that.getVpnConfiguration() == null : this.vpnConfiguration.equals(that.getVpnConfiguration()))
                    && (this.accessPointHostName == null ? that.getAccessPointHostName() == null : this.accessPointHostName.equals(that.getAccessPointHostName()))
                    && (this.wifiSecurityType == null ? that.getWifiSecurityType() == null : this.wifiSecurityType.equals(that.getWifiSecurityType()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Starts at 1 and, for each field in declaration order, multiplies by 1000003 and XORs in
        // that field's hash, with int overflow wrapping. For example, the first step gives 1000003
        // XOR networkName.hashCode(), which the next step multiplies by 1000003 again. A null
        // field adds 0, and connected adds 1231 or 1237, as Boolean.hashCode does.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= this.networkName.hashCode();
        h$ *= 1000003;
        h$ ^= (this.bssid == null) ? 0 : this.bssid.hashCode();
        h$ *= 1000003;
        h$ ^= (this.anomalousProperties == null) ? 0 : this.anomalousProperties.hashCode();
        h$ *= 1000003;
        h$ ^= (this.networkType == null) ? 0 : this.networkType.hashCode();
        h$ *= 1000003;
        h$ ^= this.connected ? 1231 : 1237;
        h$ *= 1000003;
        h$ ^= (this.proxyConfiguration == null) ? 0 : this.proxyConfiguration.hashCode();
        h$ *= 1000003;
        h$ ^= (this.dnsIpAddresses == null) ? 0 : this.dnsIpAddresses.hashCode();
        h$ *= 1000003;
        h$ ^= (this.vpnConfiguration == null) ? 0 : this.vpnConfiguration.hashCode();
        h$ *= 1000003;
        h$ ^= (this.accessPointHostName == null) ? 0 : this.accessPointHostName.hashCode();
        h$ *= 1000003;
        h$ ^= (this.wifiSecurityType == null) ? 0 : this.wifiSecurityType.hashCode();
        return h$;
    }

    /**
     * Collects fields through chained setters and checks the required ones only in build. Its
     * fields are public and are not cleared after build, so one builder can produce several
     * values.
     */
    public static final class SafeWifiNetworkInfoBuilder extends SafeWifiNetworkInfo.Builder {
        public String networkName;
        public String bssid;
        public List<AnomalousProperties> anomalousProperties;
        public NetworkType networkType;
        public boolean connected;
        public ProxyConfiguration proxyConfiguration;
        public List<String> dnsIpAddresses;
        public VpnConfiguration vpnConfiguration;
        public String accessPointHostName;
        public WifiSecurityType wifiSecurityType;

        /**
         * Bit 0 records that setConnected was called, because the primitive default of false
         * cannot tell an unset flag from a false one.
         */
        public byte initBits;

        public SafeWifiNetworkInfoBuilder() {

        }

        @Override
        public SafeWifiNetworkInfo.Builder setNetworkName(String networkName) {
            // Rejects null at once, so networkName is null in build only when it was never set.
            if (networkName == null) {
                throw new NullPointerException("Null networkName");
            }
            this.networkName = networkName;
            return this;
        }

        @Override
        public SafeWifiNetworkInfo.Builder setBssid(String bssid) {
            this.bssid = bssid;
            return this;
        }

        @Override
        public SafeWifiNetworkInfo.Builder setAnomalousProperties(List<AnomalousProperties> anomalousProperties) {
            this.anomalousProperties = anomalousProperties;
            return this;
        }

        @Override
        public SafeWifiNetworkInfo.Builder setNetworkType(NetworkType networkType) {
            this.networkType = networkType;
            return this;
        }

        @Override
        public SafeWifiNetworkInfo.Builder setConnected(boolean connected) {
            this.connected = connected;
            // ORs in bit 0, so repeated calls leave it set.
            initBits |= (1L << 0);
            return this;
        }

        @Override
        public SafeWifiNetworkInfo.Builder setProxyConfiguration(ProxyConfiguration proxyConfiguration) {
            this.proxyConfiguration = proxyConfiguration;
            return this;
        }

        @Override
        public SafeWifiNetworkInfo.Builder setDnsIpAddresses(List<String> dnsIpAddresses) {
            this.dnsIpAddresses = dnsIpAddresses;
            return this;
        }

        @Override
        public SafeWifiNetworkInfo.Builder setVpnConfiguration(VpnConfiguration vpnConfiguration) {
            this.vpnConfiguration = vpnConfiguration;
            return this;
        }

        @Override
        public SafeWifiNetworkInfo.Builder setAccessPointHostName(String accessPointHostName) {
            this.accessPointHostName = accessPointHostName;
            return this;
        }

        @Override
        public SafeWifiNetworkInfo.Builder setWifiSecurityType(WifiSecurityType wifiSecurityType) {
            this.wifiSecurityType = wifiSecurityType;
            return this;
        }

        @Override
        public SafeWifiNetworkInfo build() {
            // Both required properties must be present: initBits equal to 0b1 means setConnected
            // ran, and a non-null name means setNetworkName ran.
            if (initBits == 0b1 && networkName != null) {
                return new SafeWifiNetworkInfoValue(
                        this.networkName,
                        this.bssid,
                        this.anomalousProperties,
                        this.networkType,
                        this.connected,
                        this.proxyConfiguration,
                        this.dnsIpAddresses,
                        this.vpnConfiguration,
                        this.accessPointHostName,
                        this.wifiSecurityType);
            }
            // Names each missing property in a fixed order; with neither set, the message reads
            // Missing required properties: networkName connected.
            StringBuilder missing = new StringBuilder();
            if (networkName == null) {
                missing.append(" networkName");
            }
            if ((initBits & 0b1) == 0) {
                missing.append(" connected");
            }
            throw new IllegalStateException("Missing required properties:" + missing);
        }
    }
}
