package metrics;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoEnum;
import com.squareup.wire.ProtoField;

import java.util.Collections;
import java.util.List;

import static com.squareup.wire.Message.Datatype.BOOL;
import static com.squareup.wire.Message.Datatype.ENUM;
import static com.squareup.wire.Message.Datatype.STRING;
import static com.squareup.wire.Message.Label.REPEATED;

/**
 * Round-trip probes of the secure DNS resolver on one network.
 */
public final class SafeBrowsingRTT extends Message {

    public static final String DEFAULT_CLIENT_COUNTRY = "";
    public static final String DEFAULT_CLIENT_IP_DESCRIPTION = "";
    public static final String DEFAULT_DNS_RESOLVER_REGION = "";
    public static final String DEFAULT_NETWORK_NAME = "";
    public static final SafeBrowsingNetworkType DEFAULT_NETWORK_TYPE = SafeBrowsingNetworkType.SB_RTT_NETWORK_TYPE_UNKNOWN;
    public static final String DEFAULT_TIMESTAMP_BEGIN = "";
    public static final String DEFAULT_TIMESTAMP_END = "";
    public static final List<DomainResolutionTime> DEFAULT_DOMAIN_RESOLUTIONS = Collections.emptyList();
    public static final Boolean DEFAULT_CONNECTED_TO_VPN = false;

    @ProtoField(tag = 1, type = STRING)
    public final String client_country;

    @ProtoField(tag = 2, type = STRING)
    public final String client_ip_description;

    @ProtoField(tag = 3, type = STRING)
    public final String dns_resolver_region;

    @ProtoField(tag = 4, type = STRING)
    public final String network_name;

    @ProtoField(tag = 5, type = ENUM)
    public final SafeBrowsingNetworkType network_type;

    @ProtoField(tag = 6, type = STRING)
    public final String timestamp_begin;

    @ProtoField(tag = 7, type = STRING)
    public final String timestamp_end;

    @ProtoField(label = REPEATED, messageType = DomainResolutionTime.class, tag = 8)
    public final List<DomainResolutionTime> domain_resolutions;

    @ProtoField(tag = 9, type = BOOL)
    public final Boolean connected_to_vpn;

    public SafeBrowsingRTT(Builder builder) {
        this(builder.client_country, builder.client_ip_description, builder.dns_resolver_region, builder.network_name, builder.network_type, builder.timestamp_begin, builder.timestamp_end, builder.domain_resolutions, builder.connected_to_vpn);
        setBuilder(builder);
    }

    public SafeBrowsingRTT(String client_country, String client_ip_description, String dns_resolver_region, String network_name, SafeBrowsingNetworkType network_type, String timestamp_begin, String timestamp_end, List<DomainResolutionTime> domain_resolutions, Boolean connected_to_vpn) {
        this.client_country = client_country;
        this.client_ip_description = client_ip_description;
        this.dns_resolver_region = dns_resolver_region;
        this.network_name = network_name;
        this.network_type = network_type;
        this.timestamp_begin = timestamp_begin;
        this.timestamp_end = timestamp_end;
        this.domain_resolutions = immutableCopyOf(domain_resolutions);
        this.connected_to_vpn = connected_to_vpn;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof SafeBrowsingRTT)) return false;
        SafeBrowsingRTT o = (SafeBrowsingRTT) other;
        return equals(client_country, o.client_country)
                && equals(client_ip_description, o.client_ip_description)
                && equals(dns_resolver_region, o.dns_resolver_region)
                && equals(network_name, o.network_name)
                && equals(network_type, o.network_type)
                && equals(timestamp_begin, o.timestamp_begin)
                && equals(timestamp_end, o.timestamp_end)
                && equals(domain_resolutions, o.domain_resolutions)
                && equals(connected_to_vpn, o.connected_to_vpn);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            result = client_country != null ? client_country.hashCode() : 0;
            result = result * 37 + (client_ip_description != null ? client_ip_description.hashCode() : 0);
            result = result * 37 + (dns_resolver_region != null ? dns_resolver_region.hashCode() : 0);
            result = result * 37 + (network_name != null ? network_name.hashCode() : 0);
            result = result * 37 + (network_type != null ? network_type.hashCode() : 0);
            result = result * 37 + (timestamp_begin != null ? timestamp_begin.hashCode() : 0);
            result = result * 37 + (timestamp_end != null ? timestamp_end.hashCode() : 0);
            result = result * 37 + (domain_resolutions != null ? domain_resolutions.hashCode() : 1);
            result = result * 37 + (connected_to_vpn != null ? connected_to_vpn.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    public static final class Builder extends Message.Builder<SafeBrowsingRTT> {

        public String client_country;
        public String client_ip_description;
        public String dns_resolver_region;
        public String network_name;
        public SafeBrowsingNetworkType network_type;
        public String timestamp_begin;
        public String timestamp_end;
        public List<DomainResolutionTime> domain_resolutions;
        public Boolean connected_to_vpn;

        public Builder() {
        }

        public Builder(SafeBrowsingRTT message) {
            super(message);
            if (message == null) return;
            this.client_country = message.client_country;
            this.client_ip_description = message.client_ip_description;
            this.dns_resolver_region = message.dns_resolver_region;
            this.network_name = message.network_name;
            this.network_type = message.network_type;
            this.timestamp_begin = message.timestamp_begin;
            this.timestamp_end = message.timestamp_end;
            this.domain_resolutions = copyOf(message.domain_resolutions);
            this.connected_to_vpn = message.connected_to_vpn;
        }

        public Builder client_country(String client_country) {
            this.client_country = client_country;
            return this;
        }

        public Builder client_ip_description(String client_ip_description) {
            this.client_ip_description = client_ip_description;
            return this;
        }

        public Builder dns_resolver_region(String dns_resolver_region) {
            this.dns_resolver_region = dns_resolver_region;
            return this;
        }

        public Builder network_name(String network_name) {
            this.network_name = network_name;
            return this;
        }

        public Builder network_type(SafeBrowsingNetworkType network_type) {
            this.network_type = network_type;
            return this;
        }

        public Builder timestamp_begin(String timestamp_begin) {
            this.timestamp_begin = timestamp_begin;
            return this;
        }

        public Builder timestamp_end(String timestamp_end) {
            this.timestamp_end = timestamp_end;
            return this;
        }

        public Builder domain_resolutions(List<DomainResolutionTime> domain_resolutions) {
            this.domain_resolutions = checkForNulls(domain_resolutions);
            return this;
        }

        public Builder connected_to_vpn(Boolean connected_to_vpn) {
            this.connected_to_vpn = connected_to_vpn;
            return this;
        }

        @Override
        public SafeBrowsingRTT build() {
            return new SafeBrowsingRTT(this);
        }
    }

    public static enum SafeBrowsingNetworkType implements ProtoEnum {
        SB_RTT_NETWORK_TYPE_UNKNOWN(0),
        SB_RTT_NETWORK_TYPE_VPN(1),
        SB_RTT_NETWORK_TYPE_WIFI(2),
        SB_RTT_NETWORK_TYPE_CELLULAR(3);

        public final int value;

        private SafeBrowsingNetworkType(int value) {
            this.value = value;
        }

        @Override
        public int getValue() {
            return value;
        }
    }
}
