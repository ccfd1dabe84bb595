package metrics;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoEnum;
import com.squareup.wire.ProtoField;

import java.util.Collections;
import java.util.List;

import static com.squareup.wire.Message.Datatype.ENUM;
import static com.squareup.wire.Message.Datatype.INT32;
import static com.squareup.wire.Message.Datatype.INT64;
import static com.squareup.wire.Message.Label.REPEATED;

/**
 * Why safe browsing was paused, how often and for how long.
 */
public final class SafeBrowsingPausedReason extends Message {

    public static final SafeBrowsingPausedReasonType DEFAULT_TYPE = SafeBrowsingPausedReasonType.SB_PAUSED_UNKNOWN_REASON;
    public static final Integer DEFAULT_COUNT = 0;
    public static final List<Long> DEFAULT_PAUSE_DURATIONS_SECONDS = Collections.emptyList();

    @ProtoField(tag = 1, type = ENUM)
    public final SafeBrowsingPausedReasonType type;

    @ProtoField(tag = 2, type = INT32)
    public final Integer count;

    @ProtoField(label = REPEATED, tag = 3, type = INT64)
    public final List<Long> pause_durations_seconds;

    public SafeBrowsingPausedReason(Builder builder) {
        this(builder.type, builder.count, builder.pause_durations_seconds);
        setBuilder(builder);
    }

    public SafeBrowsingPausedReason(SafeBrowsingPausedReasonType type, Integer count, List<Long> pause_durations_seconds) {
        this.type = type;
        this.count = count;
        this.pause_durations_seconds = immutableCopyOf(pause_durations_seconds);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof SafeBrowsingPausedReason)) return false;
        SafeBrowsingPausedReason o = (SafeBrowsingPausedReason) other;
        return equals(type, o.type)
                && equals(count, o.count)
                && equals(pause_durations_seconds, o.pause_durations_seconds);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            result = type != null ? type.hashCode() : 0;
            result = result * 37 + (count != null ? count.hashCode() : 0);
            result = result * 37 + (pause_durations_seconds != null ? pause_durations_seconds.hashCode() : 1);
            hashCode = result;
        }
        return result;
    }

    public static final class Builder extends Message.Builder<SafeBrowsingPausedReason> {

        public SafeBrowsingPausedReasonType type;
        public Integer count;
        public List<Long> pause_durations_seconds;

        public Builder() {
        }

        public Builder(SafeBrowsingPausedReason message) {
            super(message);
            if (message == null) return;
            this.type = message.type;
            this.count = message.count;
            this.pause_durations_seconds = copyOf(message.pause_durations_seconds);
        }

        public Builder type(SafeBrowsingPausedReasonType type) {
            this.type = type;
            return this;
        }

        public Builder count(Integer count) {
            this.count = count;
            return this;
        }

        public Builder pause_durations_seconds(List<Long> pause_durations_seconds) {
            this.pause_durations_seconds = checkForNulls(pause_durations_seconds);
            return this;
        }

        @Override
        public SafeBrowsingPausedReason build() {
            return new SafeBrowsingPausedReason(this);
        }
    }

    /**
     * Stored by name in the paused reason database.
     */
    public static enum SafeBrowsingPausedReasonType implements ProtoEnum {
        SB_PAUSED_UNKNOWN_REASON(0),
        SB_PAUSED_PRIVATE_DNS_STRICT_MODE(1),
        SB_PAUSED_CANNOT_FIND_PRIVATE_IP_ADDRESS(2),
        SB_PAUSED_INVALID_LINK_PROPERTIES(3),
        SB_PAUSED_HTTP_PROXY(4),
        SB_PAUSED_ANOTHER_LOOKOUT_VPN_RUNNING(5),
        SB_PAUSED_ANOTHER_VPN_RUNNING(6);

        public final int value;

        private SafeBrowsingPausedReasonType(int value) {
            this.value = value;
        }

        @Override
        public int getValue() {
            return value;
        }
    }
}
