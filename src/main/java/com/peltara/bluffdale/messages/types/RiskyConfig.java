package com.peltara.bluffdale.messages.types;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * Wire message with the risky device and network settings.
 */
public final class RiskyConfig extends Message {

    @ProtoField(messageType = RiskyConfigAndroid.class, tag = 1)
    public final RiskyConfigAndroid risky_config_android;

    @ProtoField(messageType = RiskyNetworkConfig.class, tag = 2)
    public final RiskyNetworkConfig risky_network_config;

    public RiskyConfig(Builder builder) {
        this(builder.risky_config_android, builder.risky_network_config);
        setBuilder(builder);
    }

    public RiskyConfig(RiskyConfigAndroid risky_config_android, RiskyNetworkConfig risky_network_config) {
        this.risky_config_android = risky_config_android;
        this.risky_network_config = risky_network_config;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof RiskyConfig)) return false;
        RiskyConfig o = (RiskyConfig) other;
        return equals(risky_config_android, o.risky_config_android)
                && equals(risky_network_config, o.risky_network_config);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            result = risky_config_android != null ? risky_config_android.hashCode() : 0;
            result = result * 37 + (risky_network_config != null ? risky_network_config.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    public static final class Builder extends Message.Builder<RiskyConfig> {

        public RiskyConfigAndroid risky_config_android;
        public RiskyNetworkConfig risky_network_config;

        public Builder() {
        }

        public Builder(RiskyConfig message) {
            super(message);
            if (message == null) return;
            this.risky_config_android = message.risky_config_android;
            this.risky_network_config = message.risky_network_config;
        }

        public Builder risky_config_android(RiskyConfigAndroid risky_config_android) {
            this.risky_config_android = risky_config_android;
            return this;
        }

        public Builder risky_network_config(RiskyNetworkConfig risky_network_config) {
            this.risky_network_config = risky_network_config;
            return this;
        }

        @Override
        public RiskyConfig build() {
            return new RiskyConfig(this);
        }
    }
}
