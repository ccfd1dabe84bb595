package metrics;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import java.util.Collections;
import java.util.List;

import static com.squareup.wire.Message.Datatype.STRING;
import static com.squareup.wire.Message.Label.REPEATED;

/**
 * Wire message with the secure DNS round-trip probes of one report period.
 */
public final class SecureDNSRTTProbes extends Message {

    public static final String DEFAULT_TIMESTAMP_BEGIN = "";
    public static final String DEFAULT_TIMESTAMP_END = "";
    public static final List<SafeBrowsingRTT> DEFAULT_RTT_PROBES = Collections.emptyList();

    @ProtoField(tag = 1, type = STRING)
    public final String timestamp_begin;

    @ProtoField(tag = 2, type = STRING)
    public final String timestamp_end;

    @ProtoField(label = REPEATED, messageType = SafeBrowsingRTT.class, tag = 3)
    public final List<SafeBrowsingRTT> rtt_probes;

    public SecureDNSRTTProbes(Builder builder) {
        this(builder.timestamp_begin, builder.timestamp_end, builder.rtt_probes);
        setBuilder(builder);
    }

    public SecureDNSRTTProbes(String timestamp_begin, String timestamp_end, List<SafeBrowsingRTT> rtt_probes) {
        this.timestamp_begin = timestamp_begin;
        this.timestamp_end = timestamp_end;
        this.rtt_probes = immutableCopyOf(rtt_probes);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof SecureDNSRTTProbes)) return false;
        SecureDNSRTTProbes o = (SecureDNSRTTProbes) other;
        return equals(timestamp_begin, o.timestamp_begin)
                && equals(timestamp_end, o.timestamp_end)
                && equals(rtt_probes, o.rtt_probes);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            result = timestamp_begin != null ? timestamp_begin.hashCode() : 0;
            result = result * 37 + (timestamp_end != null ? timestamp_end.hashCode() : 0);
            result = result * 37 + (rtt_probes != null ? rtt_probes.hashCode() : 1);
            hashCode = result;
        }
        return result;
    }

    public static final class Builder extends Message.Builder<SecureDNSRTTProbes> {

        public String timestamp_begin;
        public String timestamp_end;
        public List<SafeBrowsingRTT> rtt_probes;

        public Builder() {
        }

        public Builder(SecureDNSRTTProbes message) {
            super(message);
            if (message == null) return;
            this.timestamp_begin = message.timestamp_begin;
            this.timestamp_end = message.timestamp_end;
            this.rtt_probes = copyOf(message.rtt_probes);
        }

        public Builder timestamp_begin(String timestamp_begin) {
            this.timestamp_begin = timestamp_begin;
            return this;
        }

        public Builder timestamp_end(String timestamp_end) {
            this.timestamp_end = timestamp_end;
            return this;
        }

        public Builder rtt_probes(List<SafeBrowsingRTT> rtt_probes) {
            this.rtt_probes = checkForNulls(rtt_probes);
            return this;
        }

        @Override
        public SecureDNSRTTProbes build() {
            return new SecureDNSRTTProbes(this);
        }
    }
}
