package com.peltara.security.events;

import com.peltara.security.events.enums.DetectionSource;
import com.peltara.security.events.enums.Heuristic;
import com.peltara.security.events.enums.Response;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import java.util.Collections;
import java.util.List;

import static com.squareup.wire.Message.Datatype.ENUM;
import static com.squareup.wire.Message.Datatype.INT64;
import static com.squareup.wire.Message.Datatype.STRING;
import static com.squareup.wire.Message.Label.REPEATED;

/**
 * Wire message sent when a scan detects a harmful app or file.
 */
public final class DetectionEvent extends Message {

    public static final Long DEFAULT_EVENT_ID = 0L;
    public static final String DEFAULT_EVENT_GUID = "";
    public static final String DEFAULT_DEVICE_GUID = "";
    public static final Long DEFAULT_CLIENT_POLICY_VERSION = 0L;
    public static final String DEFAULT_TIMESTAMP = "";
    public static final String DEFAULT_URI = "";
    public static final String DEFAULT_HASH = "";
    public static final String DEFAULT_PACKAGE_NAME = "";
    public static final String DEFAULT_NAME = "";
    public static final List<String> DEFAULT_SIGNATURES = Collections.emptyList();
    public static final DetectionSource DEFAULT_DETECTION_SOURCE = DetectionSource.APP_SCAN_DETECTION;
    public static final Heuristic DEFAULT_HEURISTIC = Heuristic.UNDEFINED_IN_CURRENT_CLIENT;
    public static final Response DEFAULT_RESPONSE = Response.NO_ACTION;
    public static final List<AssessmentMessage> DEFAULT_ASSESSMENTS = Collections.emptyList();

    @ProtoField(tag = 1, type = INT64)
    public final Long event_id;

    @ProtoField(tag = 2, type = STRING)
    public final String event_guid;

    @ProtoField(tag = 3, type = STRING)
    public final String device_guid;

    @ProtoField(tag = 4, type = INT64)
    public final Long client_policy_version;

    @ProtoField(tag = 5, type = STRING)
    public final String timestamp;

    @ProtoField(tag = 6, type = STRING)
    public final String uri;

    @ProtoField(tag = 7, type = STRING)
    public final String hash;

    @ProtoField(tag = 8, type = STRING)
    public final String package_name;

    @ProtoField(tag = 9, type = STRING)
    public final String name;

    @ProtoField(label = REPEATED, tag = 10, type = STRING)
    public final List<String> signatures;

    @ProtoField(tag = 11, type = ENUM)
    public final DetectionSource detection_source;

    @ProtoField(tag = 12, type = ENUM)
    public final Heuristic heuristic;

    @ProtoField(tag = 13, type = ENUM)
    public final Response response;

    @ProtoField(label = REPEATED, messageType = AssessmentMessage.class, tag = 14)
    public final List<AssessmentMessage> assessments;

    public DetectionEvent(Builder builder) {
        this(builder.event_id, builder.event_guid, builder.device_guid, builder.client_policy_version, builder.timestamp, builder.uri, builder.hash, builder.package_name, builder.name, builder.signatures, builder.detection_source, builder.heuristic, builder.response, builder.assessments);
        setBuilder(builder);
    }

    public DetectionEvent(Long event_id, String event_guid, String device_guid, Long client_policy_version, String timestamp, String uri, String hash, String package_name, String name, List<String> signatures, DetectionSource detection_source, Heuristic heuristic, Response response, List<AssessmentMessage> assessments) {
        this.event_id = event_id;
        this.event_guid = event_guid;
        this.device_guid = device_guid;
        this.client_policy_version = client_policy_version;
        this.timestamp = timestamp;
        this.uri = uri;
        this.hash = hash;
        this.package_name = package_name;
        this.name = name;
        this.signatures = immutableCopyOf(signatures);
        this.detection_source = detection_source;
        this.heuristic = heuristic;
        this.response = response;
        this.assessments = immutableCopyOf(assessments);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof DetectionEvent)) return false;
        DetectionEvent o = (DetectionEvent) other;
        return equals(event_id, o.event_id)
                && equals(event_guid, o.event_guid)
                && equals(device_guid, o.device_guid)
                && equals(client_policy_version, o.client_policy_version)
                && equals(timestamp, o.timestamp)
                && equals(uri, o.uri)
                && equals(hash, o.hash)
                && equals(package_name, o.package_name)
                && equals(name, o.name)
                && equals(signatures, o.signatures)
                && equals(detection_source, o.detection_source)
                && equals(heuristic, o.heuristic)
                && equals(response, o.response)
                && equals(assessments, o.assessments);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            result = event_id != null ? event_id.hashCode() : 0;
            result = result * 37 + (event_guid != null ? event_guid.hashCode() : 0);
            result = result * 37 + (device_guid != null ? device_guid.hashCode() : 0);
            result = result * 37 + (client_policy_version != null ? client_policy_version.hashCode() : 0);
            result = result * 37 + (timestamp != null ? timestamp.hashCode() : 0);
            result = result * 37 + (uri != null ? uri.hashCode() : 0);
            result = result * 37 + (hash != null ? hash.hashCode() : 0);
            result = result * 37 + (package_name != null ? package_name.hashCode() : 0);
            result = result * 37 + (name != null ? name.hashCode() : 0);
            result = result * 37 + (signatures != null ? signatures.hashCode() : 1);
            result = result * 37 + (detection_source != null ? detection_source.hashCode() : 0);
            result = result * 37 + (heuristic != null ? heuristic.hashCode() : 0);
            result = result * 37 + (response != null ? response.hashCode() : 0);
            result = result * 37 + (assessments != null ? assessments.hashCode() : 1);
            hashCode = result;
        }
        return result;
    }

    public static final class Builder extends Message.Builder<DetectionEvent> {

        public Long event_id;
        public String event_guid;
        public String device_guid;
        public Long client_policy_version;
        public String timestamp;
        public String uri;
        public String hash;
        public String package_name;
        public String name;
        public List<String> signatures;
        public DetectionSource detection_source;
        public Heuristic heuristic;
        public Response response;
        public List<AssessmentMessage> assessments;

        public Builder() {
        }

        public Builder(DetectionEvent message) {
            super(message);
            if (message == null) return;
            this.event_id = message.event_id;
            this.event_guid = message.event_guid;
            this.device_guid = message.device_guid;
            this.client_policy_version = message.client_policy_version;
            this.timestamp = message.timestamp;
            this.uri = message.uri;
            this.hash = message.hash;
            this.package_name = message.package_name;
            this.name = message.name;
            this.signatures = copyOf(message.signatures);
            this.detection_source = message.detection_source;
            this.heuristic = message.heuristic;
            this.response = message.response;
            this.assessments = copyOf(message.assessments);
        }

        public Builder event_id(Long event_id) {
            this.event_id = event_id;
            return this;
        }

        public Builder event_guid(String event_guid) {
            this.event_guid = event_guid;
            return this;
        }

        public Builder device_guid(String device_guid) {
            this.device_guid = device_guid;
            return this;
        }

        public Builder client_policy_version(Long client_policy_version) {
            this.client_policy_version = client_policy_version;
            return this;
        }

        public Builder timestamp(String timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public Builder uri(String uri) {
            this.uri = uri;
            return this;
        }

        public Builder hash(String hash) {
            this.hash = hash;
            return this;
        }

        public Builder package_name(String package_name) {
            this.package_name = package_name;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder signatures(List<String> signatures) {
            this.signatures = checkForNulls(signatures);
            return this;
        }

        public Builder detection_source(DetectionSource detection_source) {
            this.detection_source = detection_source;
            return this;
        }

        public Builder heuristic(Heuristic heuristic) {
            this.heuristic = heuristic;
            return this;
        }

        public Builder response(Response response) {
            this.response = response;
            return this;
        }

        public Builder assessments(List<AssessmentMessage> assessments) {
            this.assessments = checkForNulls(assessments);
            return this;
        }

        @Override
        public DetectionEvent build() {
            return new DetectionEvent(this);
        }
    }
}
