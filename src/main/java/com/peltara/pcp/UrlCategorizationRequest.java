package com.peltara.pcp;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import static com.squareup.wire.Message.Datatype.STRING;

/**
 * A request to categorise one URL.
 */
public final class UrlCategorizationRequest extends Message {

    @ProtoField(tag = 1, type = STRING)
    public final String domain;

    @ProtoField(tag = 2, type = STRING)
    public final String device_guid_hash;

    @ProtoField(tag = 3, type = STRING)
    public final String scheme;

    @ProtoField(tag = 4, type = STRING)
    public final String path;

    @ProtoField(tag = 5, type = STRING)
    public final String user_agent;

    public UrlCategorizationRequest(Builder builder) {
        this.domain = builder.domain;
        this.device_guid_hash = builder.device_guid_hash;
        this.scheme = builder.scheme;
        this.path = builder.path;
        this.user_agent = builder.user_agent;
        setBuilder(builder);
    }

    public static final class Builder extends Message.Builder<UrlCategorizationRequest> {

        public String domain;
        public String device_guid_hash;
        public String scheme;
        public String path;
        public String user_agent;

        public Builder() {
        }

        public Builder domain(String domain) {
            this.domain = domain;
            return this;
        }

        public Builder device_guid_hash(String device_guid_hash) {
            this.device_guid_hash = device_guid_hash;
            return this;
        }

        public Builder scheme(String scheme) {
            this.scheme = scheme;
            return this;
        }

        public Builder path(String path) {
            this.path = path;
            return this;
        }

        public Builder user_agent(String user_agent) {
            this.user_agent = user_agent;
            return this;
        }

        @Override
        public UrlCategorizationRequest build() {
            return new UrlCategorizationRequest(this);
        }
    }
}
