package metrics;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import static com.squareup.wire.Message.Datatype.ENUM;
import static com.squareup.wire.Message.Datatype.INT32;
import static com.squareup.wire.Message.Datatype.STRING;

/**
 * One DNS-over-HTTPS probe of a domain.
 */
public final class DomainResolutionTime extends Message {

    public static final Integer DEFAULT_CONNECTION_TIME = 0;
    public static final Integer DEFAULT_DNS_RTT = 0;
    public static final String DEFAULT_DOMAIN_NAME = "";
    public static final String DEFAULT_PROTOCOL_NAME = "";
    public static final String DEFAULT_TLS_VERSION = "";
    public static final SafeBrowsingErrorType DEFAULT_ERROR_CODE = SafeBrowsingErrorType.SB_ERROR_NONE;

    @ProtoField(tag = 1, type = INT32)
    public final Integer connection_time;

    @ProtoField(tag = 2, type = INT32)
    public final Integer dns_rtt;

    @ProtoField(tag = 3, type = STRING)
    public final String domain_name;

    @ProtoField(tag = 4, type = STRING)
    public final String protocol_name;

    @ProtoField(tag = 5, type = STRING)
    public final String tls_version;

    @ProtoField(tag = 6, type = ENUM)
    public final SafeBrowsingErrorType error_code;

    public DomainResolutionTime(Builder builder) {
        this(builder.connection_time, builder.dns_rtt, builder.domain_name, builder.protocol_name, builder.tls_version, builder.error_code);
        setBuilder(builder);
    }

    public DomainResolutionTime(Integer connection_time, Integer dns_rtt, String domain_name, String protocol_name, String tls_version, SafeBrowsingErrorType error_code) {
        this.connection_time = connection_time;
        this.dns_rtt = dns_rtt;
        this.domain_name = domain_name;
        this.protocol_name = protocol_name;
        this.tls_version = tls_version;
        this.error_code = error_code;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof DomainResolutionTime)) return false;
        DomainResolutionTime o = (DomainResolutionTime) other;
        return equals(connection_time, o.connection_time)
                && equals(dns_rtt, o.dns_rtt)
                && equals(domain_name, o.domain_name)
                && equals(protocol_name, o.protocol_name)
                && equals(tls_version, o.tls_version)
                && equals(error_code, o.error_code);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            result = connection_time != null ? connection_time.hashCode() : 0;
            result = result * 37 + (dns_rtt != null ? dns_rtt.hashCode() : 0);
            result = result * 37 + (domain_name != null ? domain_name.hashCode() : 0);
            result = result * 37 + (protocol_name != null ? protocol_name.hashCode() : 0);
            result = result * 37 + (tls_version != null ? tls_version.hashCode() : 0);
            result = result * 37 + (error_code != null ? error_code.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    public static final class Builder extends Message.Builder<DomainResolutionTime> {

        public Integer connection_time;
        public Integer dns_rtt;
        public String domain_name;
        public String protocol_name;
        public String tls_version;
        public SafeBrowsingErrorType error_code;

        public Builder() {
        }

        public Builder(DomainResolutionTime message) {
            super(message);
            if (message == null) return;
            this.connection_time = message.connection_time;
            this.dns_rtt = message.dns_rtt;
            this.domain_name = message.domain_name;
            this.protocol_name = message.protocol_name;
            this.tls_version = message.tls_version;
            this.error_code = message.error_code;
        }

        public Builder connection_time(Integer connection_time) {
            this.connection_time = connection_time;
            return this;
        }

        public Builder dns_rtt(Integer dns_rtt) {
            this.dns_rtt = dns_rtt;
            return this;
        }

        public Builder domain_name(String domain_name) {
            this.domain_name = domain_name;
            return this;
        }

        public Builder protocol_name(String protocol_name) {
            this.protocol_name = protocol_name;
            return this;
        }

        public Builder tls_version(String tls_version) {
            this.tls_version = tls_version;
            return this;
        }

        public Builder error_code(SafeBrowsingErrorType error_code) {
            this.error_code = error_code;
            return this;
        }

        @Override
        public DomainResolutionTime build() {
            return new DomainResolutionTime(this);
        }
    }
}
