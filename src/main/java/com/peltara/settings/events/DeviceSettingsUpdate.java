package com.peltara.settings.events;

import com.peltara.settings.events.device.PcpSettings;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import static com.squareup.wire.Message.Datatype.STRING;

/**
 * Telemetry event: the device's settings changed (its PCP settings), with when and a trace id;
 * its type is also the key of its manifest hasher.
 */
public final class DeviceSettingsUpdate extends Message {
    @ProtoField(tag = 1)
    public final PcpSettings pcp_settings;
    @ProtoField(tag = 2, type = STRING)
    public final String timestamp;
    @ProtoField(tag = 3, type = STRING)
    public final String trace_id;

    public DeviceSettingsUpdate(Builder builder) {
        this(builder.pcp_settings, builder.timestamp, builder.trace_id);
        setBuilder(builder);
    }

    public DeviceSettingsUpdate(PcpSettings pcpSettings, String timestamp, String traceId) {
        this.pcp_settings = pcpSettings;
        this.timestamp = timestamp;
        this.trace_id = traceId;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof DeviceSettingsUpdate)) return false;
        DeviceSettingsUpdate o = (DeviceSettingsUpdate) other;
        return equals(pcp_settings, o.pcp_settings) && equals(timestamp, o.timestamp) && equals(trace_id, o.trace_id);
    }

    @Override
    public int hashCode() {
        int result = pcp_settings != null ? pcp_settings.hashCode() : 0;
        result = result * 37 + (timestamp != null ? timestamp.hashCode() : 0);
        return result * 37 + (trace_id != null ? trace_id.hashCode() : 0);
    }

    public static final class Builder extends Message.Builder<DeviceSettingsUpdate> {
        public PcpSettings pcp_settings;
        public String timestamp;
        public String trace_id;

        public Builder() {
        }

        public Builder pcp_settings(PcpSettings pcpSettings) {
            this.pcp_settings = pcpSettings;
            return this;
        }

        public Builder timestamp(String timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public Builder trace_id(String traceId) {
            this.trace_id = traceId;
            return this;
        }

        @Override
        public DeviceSettingsUpdate build() {
            return new DeviceSettingsUpdate(this);
        }
    }
}
