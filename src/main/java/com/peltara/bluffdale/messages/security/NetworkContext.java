package com.peltara.bluffdale.messages.security;

import com.peltara.bluffdale.enums.NetworkConnectionType;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import java.util.Collections;
import java.util.List;

import static com.squareup.wire.Message.Datatype.BOOL;
import static com.squareup.wire.Message.Datatype.ENUM;
import static com.squareup.wire.Message.Datatype.STRING;
import static com.squareup.wire.Message.Label.REPEATED;

/**
 * The network a probe ran on.
 */
public final class NetworkContext extends Message {

    public static final String DEFAULT_NETWORK_NAME = "";
    public static final NetworkConnectionType DEFAULT_NETWORK_TYPE = NetworkConnectionType.NETWORK_CONNECTION_TYPE_MOBILE_CARRIER;
    public static final String DEFAULT_WIFI_BSSID = "";
    public static final Boolean DEFAULT_CONNECTED = false;
    public static final List<String> DEFAULT_DNS_IP_ADDRESS = Collections.emptyList();
    public static final String DEFAULT_ACCESS_POINT_HOSTNAME = "";

    @ProtoField(tag = 1, type = STRING)
    public final String network_name;

    @ProtoField(tag = 2, type = ENUM)
    public final NetworkConnectionType network_type;

    @ProtoField(tag = 3, type = STRING)
    public final String wifi_bssid;

    @ProtoField(tag = 4, type = BOOL)
    public final Boolean connected;

    @ProtoField(messageType = ProxyConfiguration.class, tag = 5)
    public final ProxyConfiguration proxy_config;

    @ProtoField(messageType = VpnConfiguration.class, tag = 6)
    public final VpnConfiguration vpn_configuration;

    @ProtoField(label = REPEATED, tag = 7, type = STRING)
    public final List<String> dns_ip_address;

    @ProtoField(tag = 8, type = STRING)
    public final String access_point_hostname;

    public NetworkContext(Builder builder) {
        this(builder.network_name, builder.network_type, builder.wifi_bssid, builder.connected, builder.proxy_config, builder.vpn_configuration, builder.dns_ip_address, builder.access_point_hostname);
        setBuilder(builder);
    }

    public NetworkContext(String network_name, NetworkConnectionType network_type, String wifi_bssid, Boolean connected, ProxyConfiguration proxy_config, VpnConfiguration vpn_configuration, List<String> dns_ip_address, String access_point_hostname) {
        this.network_name = network_name;
        this.network_type = network_type;
        this.wifi_bssid = wifi_bssid;
        this.connected = connected;
        this.proxy_config = proxy_config;
        this.vpn_configuration = vpn_configuration;
        this.dns_ip_address = immutableCopyOf(dns_ip_address);
        this.access_point_hostname = access_point_hostname;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof NetworkContext)) return false;
        NetworkContext o = (NetworkContext) other;
        return equals(network_name, o.network_name)
                && equals(network_type, o.network_type)
                && equals(wifi_bssid, o.wifi_bssid)
                && equals(connected, o.connected)
                && equals(proxy_config, o.proxy_config)
                && equals(vpn_configuration, o.vpn_configuration)
                && equals(dns_ip_address, o.dns_ip_address)
                && equals(access_point_hostname, o.access_point_hostname);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            result = network_name != null ? network_name.hashCode() : 0;
            result = result * 37 + (network_type != null ? network_type.hashCode() : 0);
            result = result * 37 + (wifi_bssid != null ? wifi_bssid.hashCode() : 0);
            result = result * 37 + (connected != null ? connected.hashCode() : 0);
            result = result * 37 + (proxy_config != null ? proxy_config.hashCode() : 0);
            result = result * 37 + (vpn_configuration != null ? vpn_configuration.hashCode() : 0);
            result = result * 37 + (dns_ip_address != null ? dns_ip_address.hashCode() : 1);
            result = result * 37 + (access_point_hostname != null ? access_point_hostname.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    public static final class Builder extends Message.Builder<NetworkContext> {

        public String network_name;
        public NetworkConnectionType network_type;
        public String wifi_bssid;
        public Boolean connected;
        public ProxyConfiguration proxy_config;
        public VpnConfiguration vpn_configuration;
        public List<String> dns_ip_address;
        public String access_point_hostname;

        public Builder() {
        }

        public Builder(NetworkContext message) {
            super(message);
            if (message == null) return;
            this.network_name = message.network_name;
            this.network_type = message.network_type;
            this.wifi_bssid = message.wifi_bssid;
            this.connected = message.connected;
            this.proxy_config = message.proxy_config;
            this.vpn_configuration = message.vpn_configuration;
            this.dns_ip_address = copyOf(message.dns_ip_address);
            this.access_point_hostname = message.access_point_hostname;
        }

        public Builder network_name(String network_name) {
            this.network_name = network_name;
            return this;
        }

        public Builder network_type(NetworkConnectionType network_type) {
            this.network_type = network_type;
            return this;
        }

        public Builder wifi_bssid(String wifi_bssid) {
            this.wifi_bssid = wifi_bssid;
            return this;
        }

        public Builder connected(Boolean connected) {
            this.connected = connected;
            return this;
        }

        public Builder proxy_config(ProxyConfiguration proxy_config) {
            this.proxy_config = proxy_config;
            return this;
        }

        public Builder vpn_configuration(VpnConfiguration vpn_configuration) {
            this.vpn_configuration = vpn_configuration;
            return this;
        }

        public Builder dns_ip_address(List<String> dns_ip_address) {
            this.dns_ip_address = checkForNulls(dns_ip_address);
            return this;
        }

        public Builder access_point_hostname(String access_point_hostname) {
            this.access_point_hostname = access_point_hostname;
            return this;
        }

        @Override
        public NetworkContext build() {
            return new NetworkContext(this);
        }
    }
}
