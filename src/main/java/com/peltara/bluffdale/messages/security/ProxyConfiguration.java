package com.peltara.bluffdale.messages.security;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import static com.squareup.wire.Message.Datatype.INT32;
import static com.squareup.wire.Message.Datatype.STRING;

/**
 * HTTP proxy of a network; an empty address and port 0 mean none.
 */
public final class ProxyConfiguration extends Message {

    public static final String DEFAULT_ADDRESS = "";
    public static final Integer DEFAULT_PORT = 0;
    public static final String DEFAULT_PROTOCOL = "";

    @ProtoField(tag = 1, type = STRING)
    public final String address;

    @ProtoField(tag = 2, type = INT32)
    public final Integer port;

    @ProtoField(tag = 3, type = STRING)
    public final String protocol;

    public ProxyConfiguration(Builder builder) {
        this(builder.address, builder.port, builder.protocol);
        setBuilder(builder);
    }

    public ProxyConfiguration(String address, Integer port, String protocol) {
        this.address = address;
        this.port = port;
        this.protocol = protocol;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof ProxyConfiguration)) return false;
        ProxyConfiguration o = (ProxyConfiguration) other;
        return equals(address, o.address)
                && equals(port, o.port)
                && equals(protocol, o.protocol);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            result = address != null ? address.hashCode() : 0;
            result = result * 37 + (port != null ? port.hashCode() : 0);
            result = result * 37 + (protocol != null ? protocol.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    public static final class Builder extends Message.Builder<ProxyConfiguration> {

        public String address;
        public Integer port;
        public String protocol;

        public Builder() {
        }

        public Builder(ProxyConfiguration message) {
            super(message);
            if (message == null) return;
            this.address = message.address;
            this.port = message.port;
            this.protocol = message.protocol;
        }

        public Builder address(String address) {
            this.address = address;
            return this;
        }

        public Builder port(Integer port) {
            this.port = port;
            return this;
        }

        public Builder protocol(String protocol) {
            this.protocol = protocol;
            return this;
        }

        @Override
        public ProxyConfiguration build() {
            return new ProxyConfiguration(this);
        }
    }
}
