package com.peltara.bluffdale.messages.security;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import java.util.Collections;
import java.util.List;

import static com.squareup.wire.Message.Datatype.STRING;
import static com.squareup.wire.Message.Label.REPEATED;

/**
 * Service names found by the property scan.
 */
public final class PropsScan extends Message {

    public static final List<String> DEFAULT_SERVICE_NAMES = Collections.emptyList();

    @ProtoField(label = REPEATED, tag = 1, type = STRING)
    public final List<String> service_names;

    public PropsScan(Builder builder) {
        this(builder.service_names);
        setBuilder(builder);
    }

    public PropsScan(List<String> service_names) {
        this.service_names = immutableCopyOf(service_names);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof PropsScan)) return false;
        PropsScan o = (PropsScan) other;
        return equals(service_names, o.service_names);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            result = service_names != null ? service_names.hashCode() : 1;
            hashCode = result;
        }
        return result;
    }

    public static final class Builder extends Message.Builder<PropsScan> {

        public List<String> service_names;

        public Builder() {
        }

        public Builder(PropsScan message) {
            super(message);
            if (message == null) return;
            this.service_names = copyOf(message.service_names);
        }

        public Builder service_names(List<String> service_names) {
            this.service_names = checkForNulls(service_names);
            return this;
        }

        @Override
        public PropsScan build() {
            return new PropsScan(this);
        }
    }
}
