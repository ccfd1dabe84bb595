package com.peltara.bluffdale.messages.security;

import com.peltara.bluffdale.enums.ThreatClass;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import java.util.Collections;
import java.util.List;

import static com.squareup.wire.Message.Datatype.ENUM;
import static com.squareup.wire.Message.Datatype.STRING;
import static com.squareup.wire.Message.Label.REPEATED;

/**
 * Wire message sent when a man-in-the-middle threat becomes active.
 */
public final class AnomalousTLSDetectionEvent extends Message {

    public static final String DEFAULT_DEVICE_GUID = "";
    public static final String DEFAULT_EVENT_GUID = "";
    public static final String DEFAULT_TIMESTAMP = "";
    public static final List<ThreatClass> DEFAULT_THREAT_CLASSES = Collections.emptyList();

    @ProtoField(tag = 1, type = STRING)
    public final String device_guid;

    @ProtoField(tag = 2, type = STRING)
    public final String event_guid;

    @ProtoField(tag = 3, type = STRING)
    public final String timestamp;

    @ProtoField(label = REPEATED, enumType = ThreatClass.class, tag = 4, type = ENUM)
    public final List<ThreatClass> threat_classes;

    @ProtoField(messageType = TLSEventContext.class, tag = 5)
    public final TLSEventContext context;

    public AnomalousTLSDetectionEvent(Builder builder) {
        this(builder.device_guid, builder.event_guid, builder.timestamp, builder.threat_classes, builder.context);
        setBuilder(builder);
    }

    public AnomalousTLSDetectionEvent(String device_guid, String event_guid, String timestamp, List<ThreatClass> threat_classes, TLSEventContext context) {
        this.device_guid = device_guid;
        this.event_guid = event_guid;
        this.timestamp = timestamp;
        this.threat_classes = immutableCopyOf(threat_classes);
        this.context = context;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof AnomalousTLSDetectionEvent)) return false;
        AnomalousTLSDetectionEvent o = (AnomalousTLSDetectionEvent) other;
        return equals(device_guid, o.device_guid)
                && equals(event_guid, o.event_guid)
                && equals(timestamp, o.timestamp)
                && equals(threat_classes, o.threat_classes)
                && equals(context, o.context);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            result = device_guid != null ? device_guid.hashCode() : 0;
            result = result * 37 + (event_guid != null ? event_guid.hashCode() : 0);
            result = result * 37 + (timestamp != null ? timestamp.hashCode() : 0);
            result = result * 37 + (threat_classes != null ? threat_classes.hashCode() : 1);
            result = result * 37 + (context != null ? context.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    public static final class Builder extends Message.Builder<AnomalousTLSDetectionEvent> {

        public String device_guid;
        public String event_guid;
        public String timestamp;
        public List<ThreatClass> threat_classes;
        public TLSEventContext context;

        public Builder() {
        }

        public Builder(AnomalousTLSDetectionEvent message) {
            super(message);
            if (message == null) return;
            this.device_guid = message.device_guid;
            this.event_guid = message.event_guid;
            this.timestamp = message.timestamp;
            this.threat_classes = copyOf(message.threat_classes);
            this.context = message.context;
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

        public Builder threat_classes(List<ThreatClass> threat_classes) {
            this.threat_classes = checkForNulls(threat_classes);
            return this;
        }

        public Builder context(TLSEventContext context) {
            this.context = context;
            return this;
        }

        @Override
        public AnomalousTLSDetectionEvent build() {
            return new AnomalousTLSDetectionEvent(this);
        }
    }
}
