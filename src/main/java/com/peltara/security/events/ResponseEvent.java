package com.peltara.security.events;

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
 * Wire message sent when the client responds to a detection.
 */
public final class ResponseEvent extends Message {

    public static final Long DEFAULT_EVENT_ID = 0L;
    public static final String DEFAULT_EVENT_GUID = "";
    public static final String DEFAULT_DEVICE_GUID = "";
    public static final Long DEFAULT_CLIENT_POLICY_VERSION = 0L;
    public static final String DEFAULT_TIMESTAMP = "";
    public static final String DEFAULT_URI = "";
    public static final String DEFAULT_PACKAGE_NAME = "";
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
    public final String package_name;

    @ProtoField(tag = 8, type = ENUM)
    public final Response response;

    @ProtoField(label = REPEATED, messageType = AssessmentMessage.class, tag = 9)
    public final List<AssessmentMessage> assessments;

    public ResponseEvent(Builder builder) {
        this(builder.event_id, builder.event_guid, builder.device_guid, builder.client_policy_version, builder.timestamp, builder.uri, builder.package_name, builder.response, builder.assessments);
        setBuilder(builder);
    }

    public ResponseEvent(Long event_id, String event_guid, String device_guid, Long client_policy_version, String timestamp, String uri, String package_name, Response response, List<AssessmentMessage> assessments) {
        this.event_id = event_id;
        this.event_guid = event_guid;
        this.device_guid = device_guid;
        this.client_policy_version = client_policy_version;
        this.timestamp = timestamp;
        this.uri = uri;
        this.package_name = package_name;
        this.response = response;
        this.assessments = immutableCopyOf(assessments);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof ResponseEvent)) return false;
        ResponseEvent o = (ResponseEvent) other;
        return equals(event_id, o.event_id)
                && equals(event_guid, o.event_guid)
                && equals(device_guid, o.device_guid)
                && equals(client_policy_version, o.client_policy_version)
                && equals(timestamp, o.timestamp)
                && equals(uri, o.uri)
                && equals(package_name, o.package_name)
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
            result = result * 37 + (package_name != null ? package_name.hashCode() : 0);
            result = result * 37 + (response != null ? response.hashCode() : 0);
            result = result * 37 + (assessments != null ? assessments.hashCode() : 1);
            hashCode = result;
        }
        return result;
    }

    public static final class Builder extends Message.Builder<ResponseEvent> {

        public Long event_id;
        public String event_guid;
        public String device_guid;
        public Long client_policy_version;
        public String timestamp;
        public String uri;
        public String package_name;
        public Response response;
        public List<AssessmentMessage> assessments;

        public Builder() {
        }

        public Builder(ResponseEvent message) {
            super(message);
            if (message == null) return;
            this.event_id = message.event_id;
            this.event_guid = message.event_guid;
            this.device_guid = message.device_guid;
            this.client_policy_version = message.client_policy_version;
            this.timestamp = message.timestamp;
            this.uri = message.uri;
            this.package_name = message.package_name;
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

        public Builder package_name(String package_name) {
            this.package_name = package_name;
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
        public ResponseEvent build() {
            return new ResponseEvent(this);
        }
    }
}
