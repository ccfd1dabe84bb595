package com.peltara.bluffdale.messages.security;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import okio.ByteString;

import static com.squareup.wire.Message.Datatype.BYTES;
import static com.squareup.wire.Message.Datatype.INT32;
import static com.squareup.wire.Message.Datatype.INT64;
import static com.squareup.wire.Message.Datatype.STRING;

/**
 * A file on the device: path, stat attributes and SHA-256 of the content.
 */
public final class File extends Message {

    public static final String DEFAULT_PATH = "";
    public static final Long DEFAULT_SIZE = 0L;
    public static final Integer DEFAULT_MODE = 0;
    public static final Integer DEFAULT_UID = 0;
    public static final Integer DEFAULT_GID = 0;
    public static final Long DEFAULT_ATIME = 0L;
    public static final Long DEFAULT_MTIME = 0L;
    public static final Long DEFAULT_CTIME = 0L;
    public static final ByteString DEFAULT_SHA256 = ByteString.EMPTY;

    @ProtoField(tag = 1, type = STRING)
    public final String path;

    @ProtoField(tag = 2, type = INT64)
    public final Long size;

    @ProtoField(tag = 3, type = INT32)
    public final Integer mode;

    @ProtoField(tag = 4, type = INT32)
    public final Integer uid;

    @ProtoField(tag = 5, type = INT32)
    public final Integer gid;

    @ProtoField(tag = 6, type = INT64)
    public final Long atime;

    @ProtoField(tag = 7, type = INT64)
    public final Long mtime;

    @ProtoField(tag = 8, type = INT64)
    public final Long ctime;

    @ProtoField(tag = 9, type = BYTES)
    public final ByteString sha256;

    public File(Builder builder) {
        this(builder.path, builder.size, builder.mode, builder.uid, builder.gid, builder.atime, builder.mtime, builder.ctime, builder.sha256);
        setBuilder(builder);
    }

    public File(String path, Long size, Integer mode, Integer uid, Integer gid, Long atime, Long mtime, Long ctime, ByteString sha256) {
        this.path = path;
        this.size = size;
        this.mode = mode;
        this.uid = uid;
        this.gid = gid;
        this.atime = atime;
        this.mtime = mtime;
        this.ctime = ctime;
        this.sha256 = sha256;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof File)) return false;
        File o = (File) other;
        return equals(path, o.path)
                && equals(size, o.size)
                && equals(mode, o.mode)
                && equals(uid, o.uid)
                && equals(gid, o.gid)
                && equals(atime, o.atime)
                && equals(mtime, o.mtime)
                && equals(ctime, o.ctime)
                && equals(sha256, o.sha256);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            result = path != null ? path.hashCode() : 0;
            result = result * 37 + (size != null ? size.hashCode() : 0);
            result = result * 37 + (mode != null ? mode.hashCode() : 0);
            result = result * 37 + (uid != null ? uid.hashCode() : 0);
            result = result * 37 + (gid != null ? gid.hashCode() : 0);
            result = result * 37 + (atime != null ? atime.hashCode() : 0);
            result = result * 37 + (mtime != null ? mtime.hashCode() : 0);
            result = result * 37 + (ctime != null ? ctime.hashCode() : 0);
            result = result * 37 + (sha256 != null ? sha256.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    public static final class Builder extends Message.Builder<File> {

        public String path;
        public Long size;
        public Integer mode;
        public Integer uid;
        public Integer gid;
        public Long atime;
        public Long mtime;
        public Long ctime;
        public ByteString sha256;

        public Builder() {
        }

        public Builder(File message) {
            super(message);
            if (message == null) return;
            this.path = message.path;
            this.size = message.size;
            this.mode = message.mode;
            this.uid = message.uid;
            this.gid = message.gid;
            this.atime = message.atime;
            this.mtime = message.mtime;
            this.ctime = message.ctime;
            this.sha256 = message.sha256;
        }

        public Builder path(String path) {
            this.path = path;
            return this;
        }

        public Builder size(Long size) {
            this.size = size;
            return this;
        }

        public Builder mode(Integer mode) {
            this.mode = mode;
            return this;
        }

        public Builder uid(Integer uid) {
            this.uid = uid;
            return this;
        }

        public Builder gid(Integer gid) {
            this.gid = gid;
            return this;
        }

        public Builder atime(Long atime) {
            this.atime = atime;
            return this;
        }

        public Builder mtime(Long mtime) {
            this.mtime = mtime;
            return this;
        }

        public Builder ctime(Long ctime) {
            this.ctime = ctime;
            return this;
        }

        public Builder sha256(ByteString sha256) {
            this.sha256 = sha256;
            return this;
        }

        @Override
        public File build() {
            return new File(this);
        }
    }
}
