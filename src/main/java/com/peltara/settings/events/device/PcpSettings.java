package com.peltara.settings.events.device;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import static com.squareup.wire.Message.Datatype.BOOL;

/**
 * The device's safe-browsing (PCP) settings: protection on, enforced by policy, secure DNS on,
 * private IP in use.
 */
public final class PcpSettings extends Message {

    @ProtoField(tag = 1, type = BOOL)
    public final Boolean safe_browsing_enabled;

    @ProtoField(tag = 2, type = BOOL)
    public final Boolean enforced;

    @ProtoField(tag = 3, type = BOOL)
    public final Boolean secure_dns_enabled;

    @ProtoField(tag = 4, type = BOOL)
    public final Boolean private_ip_enabled;

    public PcpSettings(Boolean safe_browsing_enabled, Boolean enforced, Boolean secure_dns_enabled, Boolean private_ip_enabled) {
        this.safe_browsing_enabled = safe_browsing_enabled;
        this.enforced = enforced;
        this.secure_dns_enabled = secure_dns_enabled;
        this.private_ip_enabled = private_ip_enabled;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof PcpSettings)) return false;
        PcpSettings o = (PcpSettings) other;
        return equals(safe_browsing_enabled, o.safe_browsing_enabled) && equals(enforced, o.enforced)
                && equals(secure_dns_enabled, o.secure_dns_enabled) && equals(private_ip_enabled, o.private_ip_enabled);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            result = safe_browsing_enabled != null ? safe_browsing_enabled.hashCode() : 0;
            result = result * 37 + (enforced != null ? enforced.hashCode() : 0);
            result = result * 37 + (secure_dns_enabled != null ? secure_dns_enabled.hashCode() : 0);
            result = result * 37 + (private_ip_enabled != null ? private_ip_enabled.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    public static final class Builder extends Message.Builder<PcpSettings> {
        public Boolean safe_browsing_enabled;
        public Boolean enforced;
        public Boolean secure_dns_enabled;
        public Boolean private_ip_enabled;

        public Builder() {
        }

        public Builder safe_browsing_enabled(Boolean safe_browsing_enabled) {
            this.safe_browsing_enabled = safe_browsing_enabled;
            return this;
        }

        public Builder enforced(Boolean enforced) {
            this.enforced = enforced;
            return this;
        }

        public Builder secure_dns_enabled(Boolean secure_dns_enabled) {
            this.secure_dns_enabled = secure_dns_enabled;
            return this;
        }

        public Builder private_ip_enabled(Boolean private_ip_enabled) {
            this.private_ip_enabled = private_ip_enabled;
            return this;
        }

        @Override
        public PcpSettings build() {
            return new PcpSettings(safe_browsing_enabled, enforced, secure_dns_enabled, private_ip_enabled);
        }
    }
}
