package com.peltara.bluffdale.messages.security;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import static com.squareup.wire.Message.Datatype.STRING;

/**
 * Process found by the pid scan: the two parts of the native result around its first '|'.
 */
public final class ProcPidScan extends Message {

    public static final String DEFAULT_PID = "";
    public static final String DEFAULT_SECURITY_CONTEXT = "";

    @ProtoField(tag = 1, type = STRING)
    public final String pid;

    @ProtoField(tag = 2, type = STRING)
    public final String security_context;

    public ProcPidScan(Builder builder) {
        this(builder.pid, builder.security_context);
        setBuilder(builder);
    }

    public ProcPidScan(String pid, String security_context) {
        this.pid = pid;
        this.security_context = security_context;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof ProcPidScan)) return false;
        ProcPidScan o = (ProcPidScan) other;
        return equals(pid, o.pid)
                && equals(security_context, o.security_context);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            result = pid != null ? pid.hashCode() : 0;
            result = result * 37 + (security_context != null ? security_context.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    public static final class Builder extends Message.Builder<ProcPidScan> {

        public String pid;
        public String security_context;

        public Builder() {
        }

        public Builder(ProcPidScan message) {
            super(message);
            if (message == null) return;
            this.pid = message.pid;
            this.security_context = message.security_context;
        }

        public Builder pid(String pid) {
            this.pid = pid;
            return this;
        }

        public Builder security_context(String security_context) {
            this.security_context = security_context;
            return this;
        }

        @Override
        public ProcPidScan build() {
            return new ProcPidScan(this);
        }
    }
}
