package com.peltara.bluffdale.messages.security;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import static com.squareup.wire.Message.Datatype.STRING;

/**
 * Information about a su_pty file, if found on an Android system.
 */
public final class SuPtyScan extends Message {

    /**
     * The constructors do not substitute these values. An unset path or security context stays
     * null in the built message.
     */
    public static final String DEFAULT_PATH = "";
    public static final String DEFAULT_SECURITY_CONTEXT = "";

    /**
     * The file system path of su_pty, if found
     * Type:  STRING
     * Label: NONE
     */
    @ProtoField(tag = 1, type = STRING)
    public final String path;

    /**
     * The security context of the file, if found
     * Type:  STRING
     * Label: NONE
     */
    @ProtoField(tag = 2, type = STRING)
    public final String security_context;

    public SuPtyScan(SuPtyScan.Builder builder) {
        this(builder.path, builder.security_context);
        setBuilder(builder);
    }

    /**
     * Both fields are optional, so either argument may be null.
     */
    public SuPtyScan(String path, String security_context) {
        this.path = path;
        this.security_context = security_context;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof SuPtyScan)) return false;
        SuPtyScan o = (SuPtyScan) other;
        return equals(path, o.path)
                && equals(security_context, o.security_context);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        // Example: with path "a" (hash 97) and security_context null, the result is 97*37+0 =
        // 3589, which is nonzero and gets cached.
        if (result == 0) {
            result = path != null ? path.hashCode() : 0;
            result = result * 37 + (security_context != null ? security_context.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    public static final class Builder extends Message.Builder<SuPtyScan> {

        public String path;
        public String security_context;

        public Builder() {
        }

        public Builder(SuPtyScan message) {
            super(message);
            // A null message leaves both fields null. Assigning the strings is enough because Java
            // strings are immutable.
            if (message == null) return;
            this.path = message.path;
            this.security_context = message.security_context;
        }

        /**
         * The file system path of su_pty, if found
         * Type:  STRING
         * Label: NONE
         */
        public SuPtyScan.Builder path(String path) {
            this.path = path;
            return this;
        }

        /**
         * The security context of the file, if found
         * Type:  STRING
         * Label: NONE
         */
        public SuPtyScan.Builder security_context(String security_context) {
            this.security_context = security_context;
            return this;
        }

        @Override
        public SuPtyScan build() {
            return new SuPtyScan(this);
        }
    }

}
