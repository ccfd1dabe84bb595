package com.peltara.bluffdale.messages.safe_browsing;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import java.util.Collections;
import java.util.List;

import static com.squareup.wire.Message.Datatype.DOUBLE;
import static com.squareup.wire.Message.Datatype.ENUM;
import static com.squareup.wire.Message.Datatype.INT32;
import static com.squareup.wire.Message.Datatype.INT64;
import static com.squareup.wire.Message.Datatype.STRING;
import static com.squareup.wire.Message.Label.REPEATED;

/**
 * Wire message sent when a harmful URL is detected.
 */
public final class URLDetectionEvent extends Message {

    public static final String DEFAULT_URL = "";
    public static final String DEFAULT_TIMESTAMP = "";
    public static final String DEFAULT_EVENT_GUID = "";
    public static final String DEFAULT_USER_AGENT = "";
    public static final String DEFAULT_POLICY_GUID = "";
    public static final Integer DEFAULT_DETECTION_COUNT = 0;
    public static final URLReportingReason DEFAULT_REASON = URLReportingReason.PHISHING;
    public static final URLDeviceResponse DEFAULT_RESPONSE = URLDeviceResponse.NONE;

    @ProtoField(tag = 1, type = STRING)
    public final String url;

    @ProtoField(tag = 2, type = STRING)
    public final String timestamp;

    @ProtoField(tag = 3, type = STRING)
    public final String event_guid;

    @ProtoField(tag = 4, type = STRING)
    public final String user_agent;

    @ProtoField(tag = 5, type = STRING)
    public final String policy_guid;

    @ProtoField(tag = 6, type = INT32)
    public final Integer detection_count;

    @ProtoField(messageType = URLCategorizationContext.class, tag = 7)
    public final URLCategorizationContext context;

    @ProtoField(tag = 8, type = ENUM)
    public final URLReportingReason reason;

    @ProtoField(tag = 9, type = ENUM)
    public final URLDeviceResponse response;

    public URLDetectionEvent(Builder builder) {
        this(builder.url, builder.timestamp, builder.event_guid, builder.user_agent, builder.policy_guid, builder.detection_count, builder.context, builder.reason, builder.response);
        setBuilder(builder);
    }

    public URLDetectionEvent(String url, String timestamp, String event_guid, String user_agent, String policy_guid, Integer detection_count, URLCategorizationContext context, URLReportingReason reason, URLDeviceResponse response) {
        this.url = url;
        this.timestamp = timestamp;
        this.event_guid = event_guid;
        this.user_agent = user_agent;
        this.policy_guid = policy_guid;
        this.detection_count = detection_count;
        this.context = context;
        this.reason = reason;
        this.response = response;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof URLDetectionEvent)) return false;
        URLDetectionEvent o = (URLDetectionEvent) other;
        return equals(url, o.url)
                && equals(timestamp, o.timestamp)
                && equals(event_guid, o.event_guid)
                && equals(user_agent, o.user_agent)
                && equals(policy_guid, o.policy_guid)
                && equals(detection_count, o.detection_count)
                && equals(context, o.context)
                && equals(reason, o.reason)
                && equals(response, o.response);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            result = url != null ? url.hashCode() : 0;
            result = result * 37 + (timestamp != null ? timestamp.hashCode() : 0);
            result = result * 37 + (event_guid != null ? event_guid.hashCode() : 0);
            result = result * 37 + (user_agent != null ? user_agent.hashCode() : 0);
            result = result * 37 + (policy_guid != null ? policy_guid.hashCode() : 0);
            result = result * 37 + (detection_count != null ? detection_count.hashCode() : 0);
            result = result * 37 + (context != null ? context.hashCode() : 0);
            result = result * 37 + (reason != null ? reason.hashCode() : 0);
            result = result * 37 + (response != null ? response.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    public static final class Builder extends Message.Builder<URLDetectionEvent> {

        public String url;
        public String timestamp;
        public String event_guid;
        public String user_agent;
        public String policy_guid;
        public Integer detection_count;
        public URLCategorizationContext context;
        public URLReportingReason reason;
        public URLDeviceResponse response;

        public Builder() {
        }

        public Builder(URLDetectionEvent message) {
            super(message);
            if (message == null) return;
            this.url = message.url;
            this.timestamp = message.timestamp;
            this.event_guid = message.event_guid;
            this.user_agent = message.user_agent;
            this.policy_guid = message.policy_guid;
            this.detection_count = message.detection_count;
            this.context = message.context;
            this.reason = message.reason;
            this.response = message.response;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder timestamp(String timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public Builder event_guid(String event_guid) {
            this.event_guid = event_guid;
            return this;
        }

        public Builder user_agent(String user_agent) {
            this.user_agent = user_agent;
            return this;
        }

        public Builder policy_guid(String policy_guid) {
            this.policy_guid = policy_guid;
            return this;
        }

        public Builder detection_count(Integer detection_count) {
            this.detection_count = detection_count;
            return this;
        }

        public Builder context(URLCategorizationContext context) {
            this.context = context;
            return this;
        }

        public Builder reason(URLReportingReason reason) {
            this.reason = reason;
            return this;
        }

        public Builder response(URLDeviceResponse response) {
            this.response = response;
            return this;
        }

        @Override
        public URLDetectionEvent build() {
            return new URLDetectionEvent(this);
        }
    }

    /**
     * Categorisation the URL received.
     */
    public static final class URLCategorizationContext extends Message {

        public static final String DEFAULT_VENDOR_AUTHORITY = "";
        public static final List<Long> DEFAULT_CATEGORIES = Collections.emptyList();
        public static final Double DEFAULT_REPUTATION = 0d;
        public static final String DEFAULT_CUSTOMER_DENYLIST_FEED_GUID = "";

        @ProtoField(tag = 1, type = STRING)
        public final String vendor_authority;

        @ProtoField(label = REPEATED, tag = 2, type = INT64)
        public final List<Long> categories;

        @ProtoField(tag = 3, type = DOUBLE)
        public final Double reputation;

        @ProtoField(tag = 4, type = STRING)
        public final String customer_denylist_feed_guid;

        public URLCategorizationContext(Builder builder) {
            this(builder.vendor_authority, builder.categories, builder.reputation, builder.customer_denylist_feed_guid);
            setBuilder(builder);
        }

        public URLCategorizationContext(String vendor_authority, List<Long> categories, Double reputation, String customer_denylist_feed_guid) {
            this.vendor_authority = vendor_authority;
            this.categories = immutableCopyOf(categories);
            this.reputation = reputation;
            this.customer_denylist_feed_guid = customer_denylist_feed_guid;
        }

        @Override
        public boolean equals(Object other) {
            if (other == this) return true;
            if (!(other instanceof URLCategorizationContext)) return false;
            URLCategorizationContext o = (URLCategorizationContext) other;
            return equals(vendor_authority, o.vendor_authority)
                    && equals(categories, o.categories)
                    && equals(reputation, o.reputation)
                    && equals(customer_denylist_feed_guid, o.customer_denylist_feed_guid);
        }

        @Override
        public int hashCode() {
            int result = hashCode;
            if (result == 0) {
                result = vendor_authority != null ? vendor_authority.hashCode() : 0;
                result = result * 37 + (categories != null ? categories.hashCode() : 1);
                result = result * 37 + (reputation != null ? reputation.hashCode() : 0);
                result = result * 37 + (customer_denylist_feed_guid != null ? customer_denylist_feed_guid.hashCode() : 0);
                hashCode = result;
            }
            return result;
        }

        public static final class Builder extends Message.Builder<URLCategorizationContext> {

            public String vendor_authority;
            public List<Long> categories;
            public Double reputation;
            public String customer_denylist_feed_guid;

            public Builder() {
            }

            public Builder(URLCategorizationContext message) {
                super(message);
                if (message == null) return;
                this.vendor_authority = message.vendor_authority;
                this.categories = copyOf(message.categories);
                this.reputation = message.reputation;
                this.customer_denylist_feed_guid = message.customer_denylist_feed_guid;
            }

            public Builder vendor_authority(String vendor_authority) {
                this.vendor_authority = vendor_authority;
                return this;
            }

            public Builder categories(List<Long> categories) {
                this.categories = checkForNulls(categories);
                return this;
            }

            public Builder reputation(Double reputation) {
                this.reputation = reputation;
                return this;
            }

            public Builder customer_denylist_feed_guid(String customer_denylist_feed_guid) {
                this.customer_denylist_feed_guid = customer_denylist_feed_guid;
                return this;
            }

            @Override
            public URLCategorizationContext build() {
                return new URLCategorizationContext(this);
            }
        }
    }
}
