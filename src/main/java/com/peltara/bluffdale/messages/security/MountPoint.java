package com.peltara.bluffdale.messages.security;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import static com.squareup.wire.Message.Datatype.BOOL;
import static com.squareup.wire.Message.Datatype.STRING;

/**
 * Mount entry found by the KernelSU mount scan.
 */
public final class MountPoint extends Message {

    public static final Boolean DEFAULT_READ_ONLY = false;
    public static final String DEFAULT_PATH = "";

    @ProtoField(tag = 1, type = BOOL)
    public final Boolean read_only;

    @ProtoField(tag = 2, type = STRING)
    public final String path;

    public MountPoint(Builder builder) {
        this(builder.read_only, builder.path);
        setBuilder(builder);
    }

    public MountPoint(Boolean read_only, String path) {
        this.read_only = read_only;
        this.path = path;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof MountPoint)) return false;
        MountPoint o = (MountPoint) other;
        return equals(read_only, o.read_only)
                && equals(path, o.path);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            result = read_only != null ? read_only.hashCode() : 0;
            result = result * 37 + (path != null ? path.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    public static final class Builder extends Message.Builder<MountPoint> {

        public Boolean read_only;
        public String path;

        public Builder() {
        }

        public Builder(MountPoint message) {
            super(message);
            if (message == null) return;
            this.read_only = message.read_only;
            this.path = message.path;
        }

        public Builder read_only(Boolean read_only) {
            this.read_only = read_only;
            return this;
        }

        public Builder path(String path) {
            this.path = path;
            return this;
        }

        @Override
        public MountPoint build() {
            return new MountPoint(this);
        }
    }
}
