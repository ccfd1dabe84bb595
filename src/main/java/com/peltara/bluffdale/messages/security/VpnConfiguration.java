package com.peltara.bluffdale.messages.security;

import com.peltara.bluffdale.enums.VpnProtocolType;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import java.util.Collections;
import java.util.List;

import static com.squareup.wire.Message.Datatype.ENUM;
import static com.squareup.wire.Message.Datatype.STRING;
import static com.squareup.wire.Message.Label.REPEATED;

/**
 * Link properties of an active VPN.
 */
public final class VpnConfiguration extends Message {

    public static final List<String> DEFAULT_DNS_IP_ADDRESS = Collections.emptyList();
    public static final String DEFAULT_LOCAL_ADDRESS = "";
    public static final VpnProtocolType DEFAULT_VPN_PROTOCOL_TYPE = VpnProtocolType.VPN_PROTOCOL_UNKNOWN;

    @ProtoField(label = REPEATED, tag = 1, type = STRING)
    public final List<String> dns_ip_address;

    @ProtoField(tag = 2, type = STRING)
    public final String local_address;

    @ProtoField(messageType = ProxyConfiguration.class, tag = 3)
    public final ProxyConfiguration proxy_config;

    @ProtoField(tag = 4, type = ENUM)
    public final VpnProtocolType vpn_protocol_type;

    public VpnConfiguration(Builder builder) {
        this(builder.dns_ip_address, builder.local_address, builder.proxy_config, builder.vpn_protocol_type);
        setBuilder(builder);
    }

    public VpnConfiguration(List<String> dns_ip_address, String local_address, ProxyConfiguration proxy_config, VpnProtocolType vpn_protocol_type) {
        this.dns_ip_address = immutableCopyOf(dns_ip_address);
        this.local_address = local_address;
        this.proxy_config = proxy_config;
        this.vpn_protocol_type = vpn_protocol_type;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof VpnConfiguration)) return false;
        VpnConfiguration o = (VpnConfiguration) other;
        return equals(dns_ip_address, o.dns_ip_address)
                && equals(local_address, o.local_address)
                && equals(proxy_config, o.proxy_config)
                && equals(vpn_protocol_type, o.vpn_protocol_type);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            result = dns_ip_address != null ? dns_ip_address.hashCode() : 1;
            result = result * 37 + (local_address != null ? local_address.hashCode() : 0);
            result = result * 37 + (proxy_config != null ? proxy_config.hashCode() : 0);
            result = result * 37 + (vpn_protocol_type != null ? vpn_protocol_type.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    public static final class Builder extends Message.Builder<VpnConfiguration> {

        public List<String> dns_ip_address;
        public String local_address;
        public ProxyConfiguration proxy_config;
        public VpnProtocolType vpn_protocol_type;

        public Builder() {
        }

        public Builder(VpnConfiguration message) {
            super(message);
            if (message == null) return;
            this.dns_ip_address = copyOf(message.dns_ip_address);
            this.local_address = message.local_address;
            this.proxy_config = message.proxy_config;
            this.vpn_protocol_type = message.vpn_protocol_type;
        }

        public Builder dns_ip_address(List<String> dns_ip_address) {
            this.dns_ip_address = checkForNulls(dns_ip_address);
            return this;
        }

        public Builder local_address(String local_address) {
            this.local_address = local_address;
            return this;
        }

        public Builder proxy_config(ProxyConfiguration proxy_config) {
            this.proxy_config = proxy_config;
            return this;
        }

        public Builder vpn_protocol_type(VpnProtocolType vpn_protocol_type) {
            this.vpn_protocol_type = vpn_protocol_type;
            return this;
        }

        @Override
        public VpnConfiguration build() {
            return new VpnConfiguration(this);
        }
    }
}
