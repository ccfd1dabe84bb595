package com.peltara.settings.events;

import com.peltara.settings.events.device.PcpSettings;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import static com.squareup.wire.Message.Datatype.STRING;

/**
 * A change of the device's settings, as reported to telemetry.
 */
public final class DeviceSettingsUpdate extends Message {

    @ProtoField(tag = 1)
    public final PcpSettings pcp_settings;

    @ProtoField(tag = 2, type = STRING)
    public final String timestamp;

    @ProtoField(tag = 3, type = STRING)
    public final String trace_id;

    private DeviceSettingsUpdate(Builder builder) {
        this.pcp_settings = builder.pcp_settings;
        this.timestamp = builder.timestamp;
        this.trace_id = builder.trace_id;
        setBuilder(builder);
    }

    public static final class Builder extends Message.Builder<DeviceSettingsUpdate> {
        public PcpSettings pcp_settings;
        public String timestamp;
        public String trace_id;

        public Builder() {
        }

        public Builder pcp_settings(PcpSettings pcp_settings) {
            this.pcp_settings = pcp_settings;
            return this;
        }

        public Builder timestamp(String timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public Builder trace_id(String trace_id) {
            this.trace_id = trace_id;
            return this;
        }

        @Override
        public DeviceSettingsUpdate build() {
            return new DeviceSettingsUpdate(this);
        }
    }
}
