/*
 * Immutable Wire protobuf message with two string fields: the event GUID (tag 1) and the device
 * timestamp (tag 2). Callers fill the nested Builder through its chained setters and call build(),
 * or use the two-argument constructor directly. equals and hashCode compare and hash only those
 * two fields.
 */
package com.peltara.device_checkin.events;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class DeviceCheckin extends Message {

    public static final String DEFAULT_EVENT_GUID = "";
    public static final String DEFAULT_DEVICE_TIMESTAMP = "";

    @ProtoField(tag = 1, type = Message.Datatype.STRING)
    public final String event_guid;

    @ProtoField(tag = 2, type = Message.Datatype.STRING)
    public final String device_timestamp;

    /**
     * Copies the builder's current field values through the two-argument constructor, then hands
     * the builder to the Message base class.
     */
    public DeviceCheckin(Builder builder) {
        this(builder.event_guid, builder.device_timestamp);
        setBuilder(builder);
    }

    public DeviceCheckin(String event_guid, String device_timestamp) {
        this.event_guid = event_guid;
        this.device_timestamp = device_timestamp;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof DeviceCheckin)) return false;
        DeviceCheckin o = (DeviceCheckin) other;
        // Two messages are equal when both fields match, using the base class's two-value equals
        // helper.
        return equals(event_guid, o.event_guid)
                && equals(device_timestamp, o.device_timestamp);
    }

    @Override
    public int hashCode() {
        // The hash is cached in the inherited hashCode field, and 0 means it has not been computed
        // yet, so a hash that really comes out as 0 is recomputed on every call.
        int result = hashCode;
        if (result == 0) {
            result = event_guid != null ? event_guid.hashCode() : 0;
            // Combines the two field hashes with multiplier 37; for example, field hashes 2 and 5
            // give 2*37+5 = 79, and a null field contributes 0.
            result = result * 37 + (device_timestamp != null ? device_timestamp.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    public static final class Builder extends Message.Builder<DeviceCheckin> {

        public String event_guid;
        public String device_timestamp;

        public Builder() {
            super();
        }

        /**
         * Starts from a copy of an existing message's fields; a null message gives an empty
         * builder.
         */
        public Builder(DeviceCheckin message) {
            super(message);
            if (message == null) return;
            this.event_guid = message.event_guid;
            this.device_timestamp = message.device_timestamp;
        }

        public Builder device_timestamp(String device_timestamp) {
            this.device_timestamp = device_timestamp;
            return this;
        }

        public Builder event_guid(String event_guid) {
            this.event_guid = event_guid;
            return this;
        }

        @Override
        public DeviceCheckin build() {
            return new DeviceCheckin(this);
        }
    }
}
