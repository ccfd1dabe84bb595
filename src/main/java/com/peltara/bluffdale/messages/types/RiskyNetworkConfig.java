package com.peltara.bluffdale.messages.types;

import com.peltara.bluffdale.enums.SettingState;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import static com.squareup.wire.Message.Datatype.ENUM;
import static com.squareup.wire.Message.Datatype.INT32;
import static com.squareup.wire.Message.Datatype.STRING;

/**
 * State of an external VPN and how long safe browsing was paused by it.
 */
public final class RiskyNetworkConfig extends Message {

    public static final SettingState DEFAULT_EXTERNAL_VPN_STATE = SettingState.STATE_UNKNOWN;
    public static final String DEFAULT_EXTERNAL_VPN_STATE_CHANGED_TIME = "";
    public static final Integer DEFAULT_PCP_PAUSE_DURATION_SECONDS = 0;

    @ProtoField(tag = 1, type = ENUM)
    public final SettingState external_vpn_state;

    @ProtoField(tag = 2, type = STRING)
    public final String external_vpn_state_changed_time;

    @ProtoField(tag = 3, type = INT32)
    public final Integer pcp_pause_duration_seconds;

    public RiskyNetworkConfig(Builder builder) {
        this(builder.external_vpn_state, builder.external_vpn_state_changed_time, builder.pcp_pause_duration_seconds);
        setBuilder(builder);
    }

    public RiskyNetworkConfig(SettingState external_vpn_state, String external_vpn_state_changed_time, Integer pcp_pause_duration_seconds) {
        this.external_vpn_state = external_vpn_state;
        this.external_vpn_state_changed_time = external_vpn_state_changed_time;
        this.pcp_pause_duration_seconds = pcp_pause_duration_seconds;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof RiskyNetworkConfig)) return false;
        RiskyNetworkConfig o = (RiskyNetworkConfig) other;
        return equals(external_vpn_state, o.external_vpn_state)
                && equals(external_vpn_state_changed_time, o.external_vpn_state_changed_time)
                && equals(pcp_pause_duration_seconds, o.pcp_pause_duration_seconds);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            result = external_vpn_state != null ? external_vpn_state.hashCode() : 0;
            result = result * 37 + (external_vpn_state_changed_time != null ? external_vpn_state_changed_time.hashCode() : 0);
            result = result * 37 + (pcp_pause_duration_seconds != null ? pcp_pause_duration_seconds.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    public static final class Builder extends Message.Builder<RiskyNetworkConfig> {

        public SettingState external_vpn_state;
        public String external_vpn_state_changed_time;
        public Integer pcp_pause_duration_seconds;

        public Builder() {
        }

        public Builder(RiskyNetworkConfig message) {
            super(message);
            if (message == null) return;
            this.external_vpn_state = message.external_vpn_state;
            this.external_vpn_state_changed_time = message.external_vpn_state_changed_time;
            this.pcp_pause_duration_seconds = message.pcp_pause_duration_seconds;
        }

        public Builder external_vpn_state(SettingState external_vpn_state) {
            this.external_vpn_state = external_vpn_state;
            return this;
        }

        public Builder external_vpn_state_changed_time(String external_vpn_state_changed_time) {
            this.external_vpn_state_changed_time = external_vpn_state_changed_time;
            return this;
        }

        public Builder pcp_pause_duration_seconds(Integer pcp_pause_duration_seconds) {
            this.pcp_pause_duration_seconds = pcp_pause_duration_seconds;
            return this;
        }

        @Override
        public RiskyNetworkConfig build() {
            return new RiskyNetworkConfig(this);
        }
    }
}
