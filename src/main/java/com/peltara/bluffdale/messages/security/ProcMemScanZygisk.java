/*
 * Immutable Wire protobuf message carrying the required context string for a process-memory scan
 * result, stored at tag 1. Instances come from the String constructor or from Builder.build, which
 * checks the required field before delegating to the builder constructor. That constructor assigns
 * context first and then calls setBuilder. The equals and hashCode methods look only at context,
 * and the hash is memoised in the inherited hashCode field.
 */
package com.peltara.bluffdale.messages.security;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import static com.squareup.wire.Message.Datatype.STRING;
import static com.squareup.wire.Message.Label.REQUIRED;

/**
 * The result of a security scan looking for zygisk in process memory
 */
public final class ProcMemScanZygisk extends Message {

    /**
     * Never assigned by the code here: a message built without calling context(...) holds null,
     * not this constant.
     */
    public static final String DEFAULT_CONTEXT = "";

    /**
     * Type:  STRING
     * Label: REQUIRED
     */
    @ProtoField(label = REQUIRED, tag = 1, type = STRING)
    public final String context;

    public ProcMemScanZygisk(ProcMemScanZygisk.Builder builder) {
        this(builder.context);
        setBuilder(builder);
    }

    public ProcMemScanZygisk(String context) {
        this.context = context;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof ProcMemScanZygisk)) return false;
        ProcMemScanZygisk o = (ProcMemScanZygisk) other;
        return equals(context, o.context);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        // Zero doubles as the "not yet computed" marker, so a null context yields 0 and is hashed
        // again on each call.
        return result != 0 ? result : (hashCode = context != null ? context.hashCode() : 0);
    }

    public static final class Builder extends Message.Builder<ProcMemScanZygisk> {

        /**
         * Type:  STRING
         * Label: REQUIRED
         */
        public String context;

        public Builder() {
        }

        public Builder(ProcMemScanZygisk message) {
            super(message);
            // Passing null leaves the builder blank; super(message) still runs first because it
            // must be the first statement.
            if (message == null) return;
            this.context = message.context;
        }

        /**
         * Type:  STRING
         * Label: REQUIRED
         */
        public ProcMemScanZygisk.Builder context(String context) {
            this.context = context;
            return this;
        }

        @Override
        public ProcMemScanZygisk build() {
            // Rejects a builder whose context is null; new ProcMemScanZygisk(null) called directly
            // is not checked.
            checkRequiredFields();
            return new ProcMemScanZygisk(this);
        }
    }

}
