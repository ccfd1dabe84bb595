package com.peltara.security.events;

import com.peltara.security.events.enums.ScanScope;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import java.util.Collections;
import java.util.List;

import static com.squareup.wire.Message.Datatype.ENUM;
import static com.squareup.wire.Message.Datatype.INT64;
import static com.squareup.wire.Message.Datatype.STRING;
import static com.squareup.wire.Message.Label.REPEATED;

/**
 * Wire message sent when a scan finishes.
 */
public final class ScanEvent extends Message {

    public static final Long DEFAULT_COUNT = 0L;
    public static final Long DEFAULT_DETECTED = 0L;
    public static final Long DEFAULT_IGNORED = 0L;
    public static final ScanScope DEFAULT_SCAN_SCOPE = ScanScope.UNKNOWN_SCAN;
    public static final String DEFAULT_DEVICE_GUID = "";
    public static final Long DEFAULT_CLIENT_POLICY_VERSION = 0L;
    public static final List<ClassificationCount> DEFAULT_CLASSIFICATIONS = Collections.emptyList();

    @ProtoField(tag = 1, type = INT64)
    public final Long count;

    @ProtoField(tag = 2, type = INT64)
    public final Long detected;

    @ProtoField(tag = 3, type = INT64)
    public final Long ignored;

    @ProtoField(tag = 4, type = ENUM)
    public final ScanScope scan_scope;

    @ProtoField(tag = 5, type = STRING)
    public final String device_guid;

    @ProtoField(tag = 6, type = INT64)
    public final Long client_policy_version;

    @ProtoField(label = REPEATED, messageType = ClassificationCount.class, tag = 7)
    public final List<ClassificationCount> classifications;

    public ScanEvent(Builder builder) {
        this(builder.count, builder.detected, builder.ignored, builder.scan_scope, builder.device_guid, builder.client_policy_version, builder.classifications);
        setBuilder(builder);
    }

    public ScanEvent(Long count, Long detected, Long ignored, ScanScope scan_scope, String device_guid, Long client_policy_version, List<ClassificationCount> classifications) {
        this.count = count;
        this.detected = detected;
        this.ignored = ignored;
        this.scan_scope = scan_scope;
        this.device_guid = device_guid;
        this.client_policy_version = client_policy_version;
        this.classifications = immutableCopyOf(classifications);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof ScanEvent)) return false;
        ScanEvent o = (ScanEvent) other;
        return equals(count, o.count)
                && equals(detected, o.detected)
                && equals(ignored, o.ignored)
                && equals(scan_scope, o.scan_scope)
                && equals(device_guid, o.device_guid)
                && equals(client_policy_version, o.client_policy_version)
                && equals(classifications, o.classifications);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            result = count != null ? count.hashCode() : 0;
            result = result * 37 + (detected != null ? detected.hashCode() : 0);
            result = result * 37 + (ignored != null ? ignored.hashCode() : 0);
            result = result * 37 + (scan_scope != null ? scan_scope.hashCode() : 0);
            result = result * 37 + (device_guid != null ? device_guid.hashCode() : 0);
            result = result * 37 + (client_policy_version != null ? client_policy_version.hashCode() : 0);
            result = result * 37 + (classifications != null ? classifications.hashCode() : 1);
            hashCode = result;
        }
        return result;
    }

    public static final class Builder extends Message.Builder<ScanEvent> {

        public Long count;
        public Long detected;
        public Long ignored;
        public ScanScope scan_scope;
        public String device_guid;
        public Long client_policy_version;
        public List<ClassificationCount> classifications;

        public Builder() {
        }

        public Builder(ScanEvent message) {
            super(message);
            if (message == null) return;
            this.count = message.count;
            this.detected = message.detected;
            this.ignored = message.ignored;
            this.scan_scope = message.scan_scope;
            this.device_guid = message.device_guid;
            this.client_policy_version = message.client_policy_version;
            this.classifications = copyOf(message.classifications);
        }

        public Builder count(Long count) {
            this.count = count;
            return this;
        }

        public Builder detected(Long detected) {
            this.detected = detected;
            return this;
        }

        public Builder ignored(Long ignored) {
            this.ignored = ignored;
            return this;
        }

        public Builder scan_scope(ScanScope scan_scope) {
            this.scan_scope = scan_scope;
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

        public Builder classifications(List<ClassificationCount> classifications) {
            this.classifications = checkForNulls(classifications);
            return this;
        }

        @Override
        public ScanEvent build() {
            return new ScanEvent(this);
        }
    }
}
