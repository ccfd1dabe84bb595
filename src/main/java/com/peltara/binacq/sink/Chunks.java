/*
 * Wire protocol-buffer messages for a list of binary chunks. Each Chunk has a required sha1 and
 * binarysize plus optional offset, size, token, data and checksum fields. Messages are immutable
 * once built: a Builder's build method passes the builder to the message constructor, which copies
 * the fields and then calls setBuilder. The ProtoField tag numbers fix the wire encoding, so
 * changing them breaks compatibility with data encoded earlier. Equality compares all fields by
 * value, and hash codes are cached in the inherited hashCode field.
 */
package com.peltara.binacq.sink;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import java.util.Collections;
import java.util.List;

import okio.ByteString;

public final class Chunks extends Message {

    public static final List<Chunk> DEFAULT_CHUNKS = Collections.emptyList();

    @ProtoField(label = Message.Label.REPEATED, messageType = Chunk.class, tag = 1)
    public final List<Chunk> chunks;

    /**
     * Gives the Builder a fresh mutable copy, so changes made through the builder do not reach the
     * immutable list held by the source message.
     */
    public static List copyList(List chunks) {
        return Message.copyOf(chunks);
    }

    public Chunks(Chunks.Builder builder) {
        // The field is assigned through the list constructor first, and setBuilder runs afterwards
        // on the finished message.
        this(builder.chunks);
        setBuilder(builder);
    }

    public Chunks(List<Chunk> chunks) {
        // Stores an immutable copy, so later changes to the caller's list do not alter this
        // message.
        this.chunks = Message.immutableCopyOf(chunks);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this)
            return true;
        if (!(other instanceof Chunks))
            return false;
        Chunks o = (Chunks) other;
        return equals(chunks, o.chunks);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        // A stored value of 0 means "not yet computed". A null list hashes to 1 so that it still
        // caches. A list whose own hash is 0 is recomputed on every call.
        return (result == 0) ? hashCode = (chunks != null) ? chunks.hashCode() : 1 : result;
    }

    public static final class Builder extends Message.Builder<Chunks> {

        public List<Chunk> chunks;

        public Builder(Chunks message) {
            super(message);
            if (message == null)
                return;
            // With a null message the builder starts empty, leaving chunks null.
            this.chunks = Chunks.copyList(message.chunks);
        }

        public Builder() {
        }

        @Override
        public Chunks build() {
            return new Chunks(this);
        }

        public Chunks.Builder chunks(List<Chunk> chunks) {
            // Wire's checkForNulls rejects a list that contains null elements before it is stored.
            this.chunks = Message.Builder.checkForNulls(chunks);
            return this;
        }

    }

    public static final class Chunk extends Message {

        public static final ByteString DEFAULT_SHA1 = ByteString.EMPTY;

        /**
         * DEFAULT_OFFSET and DEFAULT_SIZE are chained from this constant, so all three numeric
         * defaults are 0L.
         */
        public static final Long DEFAULT_BINARYSIZE = 0L;

        public static final Long DEFAULT_OFFSET = DEFAULT_BINARYSIZE;

        public static final Long DEFAULT_SIZE = DEFAULT_OFFSET;

        /**
         * DEFAULT_DATA and DEFAULT_CHECKSUM are chained from this constant, so all three byte
         * defaults are the empty ByteString.
         */
        public static final ByteString DEFAULT_TOKEN = ByteString.EMPTY;

        public static final ByteString DEFAULT_DATA = DEFAULT_TOKEN;

        public static final ByteString DEFAULT_CHECKSUM = DEFAULT_DATA;

        /**
         * REQUIRED: build() refuses a builder where this field or binarysize is unset. The fields
         * from tag 3 onward are optional and may stay null.
         */
        @ProtoField(label = Message.Label.REQUIRED, type = Message.Datatype.BYTES, tag = 1)
        public final ByteString sha1;

        @ProtoField(label = Message.Label.REQUIRED, type = Message.Datatype.UINT64, tag = 2)
        public final Long binarysize;

        @ProtoField(type = Message.Datatype.UINT64, tag = 3)
        public final Long offset;

        @ProtoField(type = Message.Datatype.UINT64, tag = 4)
        public final Long size;

        @ProtoField(type = Message.Datatype.BYTES, tag = 5)
        public final ByteString token;

        @ProtoField(type = Message.Datatype.BYTES, tag = 6)
        public final ByteString data;

        @ProtoField(type = Message.Datatype.BYTES, tag = 7)
        public final ByteString checksum;

        public Chunk(Chunk.Builder builder) {
            this(builder.sha1, builder.binarysize, builder.offset, builder.size, builder.token,
                    builder.data, builder.checksum);
            setBuilder(builder);
        }

        /**
         * Assigns the references as given, without checking them. Only the Builder path enforces
         * the required fields.
         */
        public Chunk(ByteString sha1, Long binarysize, Long offset, Long size, ByteString token,
                ByteString data, ByteString checksum) {
            this.sha1 = sha1;
            this.binarysize = binarysize;
            this.offset = offset;
            this.size = size;
            this.token = token;
            this.data = data;
            this.checksum = checksum;
        }

        @Override
        public boolean equals(Object other) {
            if (other == this)
                return true;
            if (!(other instanceof Chunk))
                return false;
            Chunk o = (Chunk) other;
            return (equals(sha1, o.sha1)) && (equals(binarysize, o.binarysize))
                    && (equals(offset, o.offset)) && (equals(size, o.size))
                    && (equals(token, o.token)) && (equals(data, o.data))
                    && (equals(checksum, o.checksum));
        }

        @Override
        public int hashCode() {
            int result = hashCode;
            // Uses a multiplier of 37 in field order, and null fields count as 0. For example, if
            // only sha1 is set with hash h, the result is h·37⁶. If every field is null the result
            // is 0, so nothing is cached and the hash is recomputed each time.
            return (result == 0) ? hashCode = ((((((((sha1 != null) ? sha1.hashCode() : 0) * 37
                    + ((binarysize != null) ? binarysize.hashCode() : 0)) * 37
                    + ((offset != null) ? offset.hashCode() : 0)) * 37
                    + ((size != null) ? size.hashCode() : 0)) * 37
                    + ((token != null) ? token.hashCode() : 0)) * 37
                    + ((data != null) ? data.hashCode() : 0)) * 37
                    + ((checksum != null) ? checksum.hashCode() : 0)) : result;
        }

        public static final class Builder extends Message.Builder<Chunk> {

            public ByteString sha1;

            public Long binarysize;

            public Long offset;

            public Long size;

            public ByteString token;

            public ByteString data;

            public ByteString checksum;

            /**
             * Copies every field reference from an existing message. With a null message the
             * builder starts with all fields null.
             */
            public Builder(Chunk message) {
                super(message);
                if (message == null)
                    return;
                this.sha1 = message.sha1;
                this.binarysize = message.binarysize;
                this.offset = message.offset;
                this.size = message.size;
                this.token = message.token;
                this.data = message.data;
                this.checksum = message.checksum;
            }

            public Builder() {
            }

            @Override
            public Chunk build() {
                // This check must come before the constructor runs, because the direct constructor
                // performs no checks of its own.
                checkRequiredFields();
                return new Chunk(this);
            }

            public Chunk.Builder sha1(ByteString sha1) {
                this.sha1 = sha1;
                return this;
            }

            public Chunk.Builder binarysize(Long binarysize) {
                this.binarysize = binarysize;
                return this;
            }

            public Chunk.Builder offset(Long offset) {
                this.offset = offset;
                return this;
            }

            public Chunk.Builder size(Long size) {
                this.size = size;
                return this;
            }

            public Chunk.Builder token(ByteString token) {
                this.token = token;
                return this;
            }

            public Chunk.Builder data(ByteString data) {
                this.data = data;
                return this;
            }

            public Chunk.Builder checksum(ByteString checksum) {
                this.checksum = checksum;
                return this;
            }

        }

    }

}
