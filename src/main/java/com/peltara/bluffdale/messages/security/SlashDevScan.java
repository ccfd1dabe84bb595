/*
 * Immutable Wire protobuf message describing a /dev scan with three optional fields: a RootKitType
 * enum, a directory path and a security context string. Builder collects the fields through
 * chained setters, and build passes the builder to the builder constructor, which delegates to the
 * three-argument constructor and then calls setBuilder. Because no field is REQUIRED, build
 * performs no check, and any field may be null. The equals and hashCode methods combine all three
 * fields, and hashCode caches its result in the inherited hashCode field.
 */
package com.peltara.bluffdale.messages.security;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoEnum;
import com.squareup.wire.ProtoField;

import static com.squareup.wire.Message.Datatype.ENUM;
import static com.squareup.wire.Message.Datatype.STRING;

/**
 * Result of scanning /dev for root kit footprints.
 */
public final class SlashDevScan extends Message {

    /**
     * None of these defaults is written into a message here; unset fields remain null, and readers
     * must supply the default themselves.
     */
    public static final RootKitType DEFAULT_ROOT_KIT_TYPE = RootKitType.UNKNOWN;
    public static final String DEFAULT_DIR_PATH = "";
    public static final String DEFAULT_SECURITY_CONTEXT = "";

    /**
     * Type:  ENUM
     * Label: NONE
     */
    @ProtoField(tag = 1, type = ENUM)
    public final RootKitType root_kit_type;

    /**
     * The directory used to find the root kit if found.
     * Type:  STRING
     * Label: NONE
     */
    @ProtoField(tag = 2, type = STRING)
    public final String dir_path;

    /**
     * Type:  STRING
     * Label: NONE
     */
    @ProtoField(tag = 3, type = STRING)
    public final String security_context;

    public SlashDevScan(SlashDevScan.Builder builder) {
        this(builder.root_kit_type, builder.dir_path, builder.security_context);
        setBuilder(builder);
    }

    public SlashDevScan(RootKitType root_kit_type, String dir_path, String security_context) {
        this.root_kit_type = root_kit_type;
        this.dir_path = dir_path;
        this.security_context = security_context;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof SlashDevScan)) return false;
        SlashDevScan o = (SlashDevScan) other;
        // Equality requires all three fields to match pairwise, using the null-tolerant helper
        // inherited from Message.
        return equals(root_kit_type, o.root_kit_type)
                && equals(dir_path, o.dir_path)
                && equals(security_context, o.security_context);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            // Enum hashCode is identity-based in Java, so any hash that includes a non-null
            // root_kit_type can differ between JVM runs and must not be persisted.
            result = root_kit_type != null ? root_kit_type.hashCode() : 0;
            // The fields are folded as ((h1 * 37) + h2) * 37 + h3. For example, with all three
            // fields null this gives 0, which is never cached and is recomputed on each call.
            result = result * 37 + (dir_path != null ? dir_path.hashCode() : 0);
            result = result * 37 + (security_context != null ? security_context.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    /**
     * The int passed to each constant is its protobuf wire number, returned by getValue. A new
     * constant needs a number not already used; UNKNOWN holds 0 and MAGISK holds 1.
     */
    public static enum RootKitType implements ProtoEnum {
        UNKNOWN(0),
        MAGISK(1);

        public final int value;

        private RootKitType(int value) {
            this.value = value;
        }

        @Override
        public int getValue() {
            return value;
        }
    }

    public static final class Builder extends Message.Builder<SlashDevScan> {

        public RootKitType root_kit_type;
        public String dir_path;
        public String security_context;

        public Builder() {
        }

        public Builder(SlashDevScan message) {
            super(message);
            // A null source returns a builder with all three fields null.
            if (message == null) return;
            this.root_kit_type = message.root_kit_type;
            this.dir_path = message.dir_path;
            this.security_context = message.security_context;
        }

        /**
         * Type:  ENUM
         * Label: NONE
         */
        public Builder root_kit_type(RootKitType root_kit_type) {
            this.root_kit_type = root_kit_type;
            return this;
        }

        /**
         * The directory used to find the root kit if found.
         * Type:  STRING
         * Label: NONE
         */
        public SlashDevScan.Builder dir_path(String dir_path) {
            this.dir_path = dir_path;
            return this;
        }

        /**
         * Type:  STRING
         * Label: NONE
         */
        public SlashDevScan.Builder security_context(String security_context) {
            this.security_context = security_context;
            return this;
        }

        @Override
        public SlashDevScan build() {
            // No checkRequiredFields call, since every field here is optional.
            return new SlashDevScan(this);
        }
    }

}
