package com.peltara.bluffdale.messages.security;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import static com.squareup.wire.Message.Datatype.INT64;
import static com.squareup.wire.Message.Datatype.STRING;

/**
 * Wire message sent when a firmware anomaly is resolved; event_guid names the resolved event.
 */
public final class NormalizedFirmwareEvent extends Message {

    public static final Long DEFAULT_EVENT_ID = 0L;
    public static final String DEFAULT_EVENT_GUID = "";
    public static final String DEFAULT_TIMESTAMP = "";

    @ProtoField(tag = 1, type = INT64)
    public final Long event_id;

    @ProtoField(tag = 2, type = STRING)
    public final String event_guid;

    @ProtoField(tag = 3, type = STRING)
    public final String timestamp;

    public NormalizedFirmwareEvent(Builder builder) {
        this(builder.event_id, builder.event_guid, builder.timestamp);
        setBuilder(builder);
    }

    public NormalizedFirmwareEvent(Long event_id, String event_guid, String timestamp) {
        this.event_id = event_id;
        this.event_guid = event_guid;
        this.timestamp = timestamp;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof NormalizedFirmwareEvent)) return false;
        NormalizedFirmwareEvent o = (NormalizedFirmwareEvent) other;
        return equals(event_id, o.event_id)
                && equals(event_guid, o.event_guid)
                && equals(timestamp, o.timestamp);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            result = event_id != null ? event_id.hashCode() : 0;
            result = result * 37 + (event_guid != null ? event_guid.hashCode() : 0);
            result = result * 37 + (timestamp != null ? timestamp.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    public static final class Builder extends Message.Builder<NormalizedFirmwareEvent> {

        public Long event_id;
        public String event_guid;
        public String timestamp;

        public Builder() {
        }

        public Builder(NormalizedFirmwareEvent message) {
            super(message);
            if (message == null) return;
            this.event_id = message.event_id;
            this.event_guid = message.event_guid;
            this.timestamp = message.timestamp;
        }

        public Builder event_id(Long event_id) {
            this.event_id = event_id;
            return this;
        }

        public Builder event_guid(String event_guid) {
            this.event_guid = event_guid;
            return this;
        }

        public Builder timestamp(String timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        @Override
        public NormalizedFirmwareEvent build() {
            return new NormalizedFirmwareEvent(this);
        }
    }
}
