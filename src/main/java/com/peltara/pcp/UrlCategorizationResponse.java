package com.peltara.pcp;

import com.peltara.bluffdale.messages.safe_browsing.URLDeviceResponse;
import com.peltara.bluffdale.messages.safe_browsing.URLReportingReason;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoEnum;
import com.squareup.wire.ProtoField;

import java.util.Collections;
import java.util.List;

import static com.squareup.wire.Message.Datatype.BOOL;
import static com.squareup.wire.Message.Datatype.DOUBLE;
import static com.squareup.wire.Message.Datatype.ENUM;
import static com.squareup.wire.Message.Datatype.INT32;
import static com.squareup.wire.Message.Datatype.INT64;
import static com.squareup.wire.Message.Datatype.STRING;
import static com.squareup.wire.Message.Label.REPEATED;

/**
 * The categorisation of one URL: category ids and what the device is to do.
 */
public final class UrlCategorizationResponse extends Message {

    public static final RequestStatus DEFAULT_STATUS_CODE = RequestStatus.SUCCESS;
    public static final List<Long> DEFAULT_CATEGORIES = Collections.emptyList();
    public static final Boolean DEFAULT_CASCADE = false;
    public static final Double DEFAULT_REPUTATION = 0D;
    public static final Integer DEFAULT_CASCADE_TYPE = 0;
    public static final URLDeviceResponse DEFAULT_DEVICE_RESPONSE = URLDeviceResponse.NONE;

    @ProtoField(tag = 1, type = ENUM)
    public final RequestStatus status_code;

    @ProtoField(tag = 2, type = INT64, label = REPEATED)
    public final List<Long> categories;

    @ProtoField(tag = 3, type = BOOL)
    public final Boolean cascade;

    @ProtoField(tag = 4, type = STRING)
    public final String cache_url;

    @ProtoField(tag = 5, type = STRING)
    public final String status_message;

    @ProtoField(tag = 6, type = DOUBLE)
    public final Double reputation;

    @ProtoField(tag = 7, type = INT32)
    public final Integer cascade_type;

    @ProtoField(tag = 8, type = ENUM)
    public final URLDeviceResponse device_response;

    @ProtoField(tag = 9)
    public final DeviceResponseContext device_response_context;

    public UrlCategorizationResponse(RequestStatus status_code, List<Long> categories, Boolean cascade, String cache_url,
            String status_message, Double reputation, Integer cascade_type, URLDeviceResponse device_response,
            DeviceResponseContext device_response_context) {
        this.status_code = status_code;
        this.categories = immutableCopyOf(categories);
        this.cascade = cascade;
        this.cache_url = cache_url;
        this.status_message = status_message;
        this.reputation = reputation;
        this.cascade_type = cascade_type;
        this.device_response = device_response;
        this.device_response_context = device_response_context;
    }

    private UrlCategorizationResponse(Builder builder) {
        this(builder.status_code, builder.categories, builder.cascade, builder.cache_url, builder.status_message,
                builder.reputation, builder.cascade_type, builder.device_response, builder.device_response_context);
        setBuilder(builder);
    }

    public enum RequestStatus implements ProtoEnum {
        SUCCESS(0), NOT_FOUND(1), BAD_REQUEST(2), AUTH_ERROR(3), UNEXPECTED_ERROR(4);

        private final int value;

        RequestStatus(int value) {
            this.value = value;
        }

        @Override
        public int getValue() {
            return value;
        }
    }

    public static final class Builder extends Message.Builder<UrlCategorizationResponse> {
        public RequestStatus status_code;
        public List<Long> categories;
        public Boolean cascade;
        public String cache_url;
        public String status_message;
        public Double reputation;
        public Integer cascade_type;
        public URLDeviceResponse device_response;
        public DeviceResponseContext device_response_context;

        public Builder() {
        }

        public Builder status_code(RequestStatus status_code) {
            this.status_code = status_code;
            return this;
        }

        public Builder categories(List<Long> categories) {
            this.categories = checkForNulls(categories);
            return this;
        }

        public Builder cascade(Boolean cascade) {
            this.cascade = cascade;
            return this;
        }

        public Builder cache_url(String cache_url) {
            this.cache_url = cache_url;
            return this;
        }

        public Builder status_message(String status_message) {
            this.status_message = status_message;
            return this;
        }

        public Builder reputation(Double reputation) {
            this.reputation = reputation;
            return this;
        }

        public Builder cascade_type(Integer cascade_type) {
            this.cascade_type = cascade_type;
            return this;
        }

        public Builder device_response(URLDeviceResponse device_response) {
            this.device_response = device_response;
            return this;
        }

        public Builder device_response_context(DeviceResponseContext device_response_context) {
            this.device_response_context = device_response_context;
            return this;
        }

        @Override
        public UrlCategorizationResponse build() {
            return new UrlCategorizationResponse(this);
        }
    }

    /** Why the device responds as it does, and under which policy. */
    public static final class DeviceResponseContext extends Message {
        @ProtoField(tag = 1, type = ENUM)
        public final URLReportingReason reason;

        @ProtoField(tag = 2, type = STRING)
        public final String policy_guid;

        @ProtoField(tag = 3)
        public final PolicyContext policy_context;

        public DeviceResponseContext(URLReportingReason reason, String policy_guid, PolicyContext policy_context) {
            this.reason = reason;
            this.policy_guid = policy_guid;
            this.policy_context = policy_context;
        }

        private DeviceResponseContext(Builder builder) {
            this(builder.reason, builder.policy_guid, builder.policy_context);
            setBuilder(builder);
        }

        public static final class Builder extends Message.Builder<DeviceResponseContext> {
            public URLReportingReason reason;
            public String policy_guid;
            public PolicyContext policy_context;

            public Builder() {
            }

            public Builder reason(URLReportingReason reason) {
                this.reason = reason;
                return this;
            }

            public Builder policy_guid(String policy_guid) {
                this.policy_guid = policy_guid;
                return this;
            }

            public Builder policy_context(PolicyContext policy_context) {
                this.policy_context = policy_context;
                return this;
            }

            @Override
            public DeviceResponseContext build() {
                return new DeviceResponseContext(this);
            }
        }
    }

    /** The policy's deny-list feed that matched. */
    public static final class PolicyContext extends Message {
        @ProtoField(tag = 1, type = STRING)
        public final String customer_denylist_feed_guid;

        public PolicyContext(String customer_denylist_feed_guid) {
            this.customer_denylist_feed_guid = customer_denylist_feed_guid;
        }

        private PolicyContext(Builder builder) {
            this(builder.customer_denylist_feed_guid);
            setBuilder(builder);
        }

        public static final class Builder extends Message.Builder<PolicyContext> {
            public String customer_denylist_feed_guid;

            public Builder() {
            }

            public Builder customer_denylist_feed_guid(String customer_denylist_feed_guid) {
                this.customer_denylist_feed_guid = customer_denylist_feed_guid;
                return this;
            }

            @Override
            public PolicyContext build() {
                return new PolicyContext(this);
            }
        }
    }
}
