/*
 * Immutable Wire protobuf message wrapping one required Android package name at tag 1.
 * Builder.build checks the required field and then goes through the builder constructor, which
 * delegates to the String constructor before calling setBuilder. The String constructor can be
 * called directly, without that check. Equality and hashing use only name, and the hash is
 * memoised in the inherited hashCode field.
 */
package com.peltara.bluffdale.messages.types;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import static com.squareup.wire.Message.Datatype.STRING;
import static com.squareup.wire.Message.Label.REQUIRED;

public final class AndroidPackage extends Message {

    /**
     * Not assigned anywhere here; a message whose name was never set holds null.
     */
    public static final String DEFAULT_NAME = "";

    /**
     * Android package name
     * Type:  STRING
     * Label: REQUIRED
     */
    @ProtoField(label = REQUIRED, tag = 1, type = STRING)
    public final String name;

    public AndroidPackage(AndroidPackage.Builder builder) {
        this(builder.name);
        setBuilder(builder);
    }

    public AndroidPackage(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof AndroidPackage)) return false;
        AndroidPackage o = (AndroidPackage) other;
        return equals(name, o.name);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        // A null name hashes to 0, which is indistinguishable from the empty cache, so it is
        // recomputed each call.
        return result != 0 ? result : (hashCode = name != null ? name.hashCode() : 0);
    }

    public static final class Builder extends Message.Builder<AndroidPackage> {

        /**
         * Android package name
         * Type:  STRING
         * Label: REQUIRED
         */
        public String name;

        public Builder() {
        }

        public Builder(AndroidPackage message) {
            super(message);
            // Copying from null produces a builder with name unset.
            if (message == null) return;
            this.name = message.name;
        }

        /**
         * Android package name
         * Type:  STRING
         * Label: REQUIRED
         */
        public AndroidPackage.Builder name(String name) {
            this.name = name;
            return this;
        }

        @Override
        public AndroidPackage build() {
            // Fails when name is null; the direct String constructor has no such guard.
            checkRequiredFields();
            return new AndroidPackage(this);
        }
    }

}
