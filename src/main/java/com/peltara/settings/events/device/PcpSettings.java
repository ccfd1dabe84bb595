package com.peltara.settings.events.device;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import static com.squareup.wire.Message.Datatype.BOOL;

/**
 * The device's web content protection (PCP) settings, reported in a settings update.
 */
public final class PcpSettings extends Message {
    @ProtoField(tag = 1, type = BOOL)
    public final Boolean enabled;
    @ProtoField(tag = 2, type = BOOL)
    public final Boolean dns_pcp_enabled;
    @ProtoField(tag = 3, type = BOOL)
    public final Boolean secure_dns_enabled;
    @ProtoField(tag = 4, type = BOOL)
    public final Boolean device_pcp_enabled;

    public PcpSettings(Boolean enabled, Boolean dnsPcpEnabled, Boolean secureDnsEnabled, Boolean devicePcpEnabled) {
        this.enabled = enabled;
        this.dns_pcp_enabled = dnsPcpEnabled;
        this.secure_dns_enabled = secureDnsEnabled;
        this.device_pcp_enabled = devicePcpEnabled;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof PcpSettings)) return false;
        PcpSettings o = (PcpSettings) other;
        return equals(enabled, o.enabled) && equals(dns_pcp_enabled, o.dns_pcp_enabled)
                && equals(secure_dns_enabled, o.secure_dns_enabled) && equals(device_pcp_enabled, o.device_pcp_enabled);
    }

    @Override
    public int hashCode() {
        int result = enabled != null ? enabled.hashCode() : 0;
        result = result * 37 + (dns_pcp_enabled != null ? dns_pcp_enabled.hashCode() : 0);
        result = result * 37 + (secure_dns_enabled != null ? secure_dns_enabled.hashCode() : 0);
        return result * 37 + (device_pcp_enabled != null ? device_pcp_enabled.hashCode() : 0);
    }
}
