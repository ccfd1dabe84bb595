package com.peltara.bluffdale.messages.security;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import static com.squareup.wire.Message.Datatype.STRING;

/**
 * Wire message sent when a man-in-the-middle threat is cleared; event_guid names the detection.
 */
public final class AnomalousTLSRemediationEvent extends Message {

    public static final String DEFAULT_DEVICE_GUID = "";
    public static final String DEFAULT_EVENT_GUID = "";
    public static final String DEFAULT_TIMESTAMP = "";

    @ProtoField(tag = 1, type = STRING)
    public final String device_guid;

    @ProtoField(tag = 2, type = STRING)
    public final String event_guid;

    @ProtoField(tag = 3, type = STRING)
    public final String timestamp;

    public AnomalousTLSRemediationEvent(Builder builder) {
        this(builder.device_guid, builder.event_guid, builder.timestamp);
        setBuilder(builder);
    }

    public AnomalousTLSRemediationEvent(String device_guid, String event_guid, String timestamp) {
        this.device_guid = device_guid;
        this.event_guid = event_guid;
        this.timestamp = timestamp;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof AnomalousTLSRemediationEvent)) return false;
        AnomalousTLSRemediationEvent o = (AnomalousTLSRemediationEvent) other;
        return equals(device_guid, o.device_guid)
                && equals(event_guid, o.event_guid)
                && equals(timestamp, o.timestamp);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            result = device_guid != null ? device_guid.hashCode() : 0;
            result = result * 37 + (event_guid != null ? event_guid.hashCode() : 0);
            result = result * 37 + (timestamp != null ? timestamp.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    public static final class Builder extends Message.Builder<AnomalousTLSRemediationEvent> {

        public String device_guid;
        public String event_guid;
        public String timestamp;

        public Builder() {
        }

        public Builder(AnomalousTLSRemediationEvent message) {
            super(message);
            if (message == null) return;
            this.device_guid = message.device_guid;
            this.event_guid = message.event_guid;
            this.timestamp = message.timestamp;
        }

        public Builder device_guid(String device_guid) {
            this.device_guid = device_guid;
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
        public AnomalousTLSRemediationEvent build() {
            return new AnomalousTLSRemediationEvent(this);
        }
    }
}
