package com.peltara.bluffdale.messages.presence;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import okio.ByteString;

import static com.squareup.wire.Message.Datatype.BOOL;
import static com.squareup.wire.Message.Datatype.BYTES;
import static com.squareup.wire.Message.Datatype.INT64;
import static com.squareup.wire.Message.Datatype.STRING;

/**
 * One split APK of a package.
 */
public final class AndroidSplitProfile extends Message {

    public static final ByteString DEFAULT_SHA1 = ByteString.EMPTY;
    public static final Long DEFAULT_SIZE = 0L;
    public static final String DEFAULT_SPLIT_NAME = "";
    public static final String DEFAULT_SPLIT_SOURCE_DIR = "";
    public static final String DEFAULT_SPLIT_PUBLIC_SOURCE_DIR = "";
    public static final Boolean DEFAULT_ODEX = false;
    public static final Boolean DEFAULT_CLASSES_DEX = false;

    @ProtoField(tag = 1, type = BYTES)
    public final ByteString sha1;

    @ProtoField(tag = 2, type = INT64)
    public final Long size;

    @ProtoField(tag = 3, type = STRING)
    public final String split_name;

    @ProtoField(tag = 4, type = STRING)
    public final String split_source_dir;

    @ProtoField(tag = 5, type = STRING)
    public final String split_public_source_dir;

    @ProtoField(tag = 6, type = BOOL)
    public final Boolean odex;

    @ProtoField(tag = 7, type = BOOL)
    public final Boolean classes_dex;

    public AndroidSplitProfile(Builder builder) {
        this(builder.sha1, builder.size, builder.split_name, builder.split_source_dir, builder.split_public_source_dir, builder.odex, builder.classes_dex);
        setBuilder(builder);
    }

    public AndroidSplitProfile(ByteString sha1, Long size, String split_name, String split_source_dir, String split_public_source_dir, Boolean odex, Boolean classes_dex) {
        this.sha1 = sha1;
        this.size = size;
        this.split_name = split_name;
        this.split_source_dir = split_source_dir;
        this.split_public_source_dir = split_public_source_dir;
        this.odex = odex;
        this.classes_dex = classes_dex;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof AndroidSplitProfile)) return false;
        AndroidSplitProfile o = (AndroidSplitProfile) other;
        return equals(sha1, o.sha1)
                && equals(size, o.size)
                && equals(split_name, o.split_name)
                && equals(split_source_dir, o.split_source_dir)
                && equals(split_public_source_dir, o.split_public_source_dir)
                && equals(odex, o.odex)
                && equals(classes_dex, o.classes_dex);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            result = sha1 != null ? sha1.hashCode() : 0;
            result = result * 37 + (size != null ? size.hashCode() : 0);
            result = result * 37 + (split_name != null ? split_name.hashCode() : 0);
            result = result * 37 + (split_source_dir != null ? split_source_dir.hashCode() : 0);
            result = result * 37 + (split_public_source_dir != null ? split_public_source_dir.hashCode() : 0);
            result = result * 37 + (odex != null ? odex.hashCode() : 0);
            result = result * 37 + (classes_dex != null ? classes_dex.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    public static final class Builder extends Message.Builder<AndroidSplitProfile> {

        public ByteString sha1;
        public Long size;
        public String split_name;
        public String split_source_dir;
        public String split_public_source_dir;
        public Boolean odex;
        public Boolean classes_dex;

        public Builder() {
        }

        public Builder(AndroidSplitProfile message) {
            super(message);
            if (message == null) return;
            this.sha1 = message.sha1;
            this.size = message.size;
            this.split_name = message.split_name;
            this.split_source_dir = message.split_source_dir;
            this.split_public_source_dir = message.split_public_source_dir;
            this.odex = message.odex;
            this.classes_dex = message.classes_dex;
        }

        public Builder sha1(ByteString sha1) {
            this.sha1 = sha1;
            return this;
        }

        public Builder size(Long size) {
            this.size = size;
            return this;
        }

        public Builder split_name(String split_name) {
            this.split_name = split_name;
            return this;
        }

        public Builder split_source_dir(String split_source_dir) {
            this.split_source_dir = split_source_dir;
            return this;
        }

        public Builder split_public_source_dir(String split_public_source_dir) {
            this.split_public_source_dir = split_public_source_dir;
            return this;
        }

        public Builder odex(Boolean odex) {
            this.odex = odex;
            return this;
        }

        public Builder classes_dex(Boolean classes_dex) {
            this.classes_dex = classes_dex;
            return this;
        }

        @Override
        public AndroidSplitProfile build() {
            return new AndroidSplitProfile(this);
        }
    }
}
