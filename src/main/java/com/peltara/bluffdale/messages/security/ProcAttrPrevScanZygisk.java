/*
 * Immutable Wire protobuf message with one required string field, context, at tag 1. It is built
 * either through the direct constructor or through Builder.build, and only Builder.build enforces
 * the required field. The builder path also passes the builder to setBuilder, so the base message
 * receives whatever the builder carries beyond context. Equality and hashing depend on context
 * alone, and the hash is cached in the inherited hashCode field.
 */
package com.peltara.bluffdale.messages.security;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import static com.squareup.wire.Message.Datatype.STRING;
import static com.squareup.wire.Message.Label.REQUIRED;

public final class ProcAttrPrevScanZygisk extends Message {

    /**
     * Neither constructor nor the builder applies this value, so an unset context stays null.
     */
    public static final String DEFAULT_CONTEXT = "";

    /**
     * Type:  STRING
     * Label: REQUIRED
     */
    @ProtoField(label = REQUIRED, tag = 1, type = STRING)
    public final String context;

    public ProcAttrPrevScanZygisk(ProcAttrPrevScanZygisk.Builder builder) {
        this(builder.context);
        setBuilder(builder);
    }

    public ProcAttrPrevScanZygisk(String context) {
        this.context = context;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof ProcAttrPrevScanZygisk)) return false;
        ProcAttrPrevScanZygisk o = (ProcAttrPrevScanZygisk) other;
        return equals(context, o.context);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        // A cached value of zero means "not computed yet", so a null context, which hashes to 0,
        // is recomputed on every call. Any other result is stored once, which holds only because
        // context is final.
        return result != 0 ? result : (hashCode = context != null ? context.hashCode() : 0);
    }

    public static final class Builder extends Message.Builder<ProcAttrPrevScanZygisk> {

        /**
         * Type:  STRING
         * Label: REQUIRED
         */
        public String context;

        public Builder() {
        }

        public Builder(ProcAttrPrevScanZygisk message) {
            super(message);
            // A null source gives an empty builder whose context is still null.
            if (message == null) return;
            this.context = message.context;
        }

        /**
         * Type:  STRING
         * Label: REQUIRED
         */
        public ProcAttrPrevScanZygisk.Builder context(String context) {
            this.context = context;
            return this;
        }

        @Override
        public ProcAttrPrevScanZygisk build() {
            // Throws when context is still null, so this path cannot produce a message without tag
            // 1; the String constructor skips this check.
            checkRequiredFields();
            return new ProcAttrPrevScanZygisk(this);
        }
    }

}
