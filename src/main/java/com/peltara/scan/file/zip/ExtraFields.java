package com.peltara.scan.file.zip;

import com.peltara.utils.ByteBufferUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class ExtraFields {
    /**
     * Iterate the variable-length extra data field of a zip record.  Parse over the known
     * subclasses whereever possible, and otherwise provide the snippet from the varying data
     * field for further analyis.
     *
     * Extra Fields contain a short tag and short length, and the payload of the extra field of
     * that length.  This will iterate successive Extra Fields in the varying length data for
     * any zip record, returning either basic `ExtraField' objects or the appropriate subclass.
     */
    public static final class ExtraFieldIterator implements Iterator<ExtraField> {
        public ByteBuffer buffer;
        /**
         * Index of the next field's header within the buffer; it advances by 4 plus the data size
         * per field.
         */
        public int offset = 0;

        /**
         * Construct an Iterator over Extra Fields for the indicated buffer.
         */
        public ExtraFieldIterator(final ByteBuffer buffer) {
            this.buffer = buffer;
        }

        @Override
        public boolean hasNext() {
            // we need 4 bytes as the ID and size are two unsigned shorts
            int need = offset + 4;
            // A field counts only when its header and whole payload lie within the limit, so a
            // truncated last field ends iteration. For example, a limit of 13 with a data size of
            // 9 at offset 0 gives 13 <= 13.
            if (null != buffer && need <= buffer.limit()) {
                int datasize = ByteBufferUtils.readUnsignedShort(buffer, offset + 2);
                need += datasize;
                return (need <= buffer.limit());
            }
            return false;
        }

        @Override
        public ExtraField next() {
            if (!hasNext()) {
                // Dropping the buffer makes later hasNext calls return false.
                buffer = null;
                throw new NoSuchElementException();
            }

            int totalLength;
            ExtraField result;

            int tag = ByteBufferUtils.readUnsignedShort(buffer, offset + 0);
            int datasize = ByteBufferUtils.readUnsignedShort(buffer, offset + 2);
            totalLength = datasize + 4;

            int position = buffer.position();
            ((Buffer) buffer).position(offset);
            ByteBuffer slice;
            try {
                slice = buffer.slice();
                ((Buffer) slice).limit(totalLength);
            } finally {
                ((Buffer) buffer).position(position);
            }

            offset += totalLength;

            switch (tag) {
                // Fields tagged 0x5455 are parsed for their timestamps; all others stay generic.
                case 0x5455:
                    result = new ExtendedTimestampField(slice);
                    break;
                default:
                    result = new ExtraField(slice);
                    break;
            }

            return result;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Remove not supported on ExtraFieldIterator.");
        }
    }

    public static Iterator<ExtraField> iterator(final ByteBuffer buffer) {
        Iterator<ExtraField> iterator;
        // a buffer larger than an extra field length can describe yields no fields
        if (buffer.remaining() > 65535) {
            iterator = Collections.emptyIterator();
        } else {
            iterator = new ExtraFieldIterator(buffer);
        }

        return iterator;
    }
}
