/*
 * Decodes an extended timestamp extra field from its slice, whose byte 4 holds flag bits. Each of
 * the lowest three set bits is followed, in bit order, by a 4-byte unsigned Unix seconds value,
 * read only while the field's data size still covers it. Flagged timestamps that don't fit stay
 * null, and toString prints them beside a hex dump of the payload.
 */
package com.peltara.scan.file.zip;

import com.peltara.utils.ByteBufferUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Date;

/**
 * Extended Timestamp extra field subclass to extract timestamps.
 *
 * This class provides modified, access and creation time representation corresponding
 * to bits in the flags byte, if the data actually exists in the varying length data field.
 */
public final class ExtendedTimestampField extends ExtraField {
    public Date modifiedTime = null;
    public Date accessTime = null;
    public Date creationTime = null;

    /**
     * A slice of four bytes or fewer has no flags byte, so every bit reads as clear and no
     * timestamp is parsed.
     */
    public int getFlags() {
        if (buffer.limit() <= 4) {
            return 0;
        }
        return buffer.get(4) & 0xFF;
    }

    public ExtendedTimestampField(ByteBuffer buffer) {
        super(buffer);

        int flags = getFlags();

        // buflen counts payload bytes used so far, starting at 1 for the flags byte; after each +=
        // 4 it is also the slice offset of that timestamp, since the 4-byte header and flags byte
        // come first. With flags 0x3 and data size 9, modified is read at offset 5 and access at
        // offset 9.
        int buflen = 1;

        if (0 != (flags & 0x1)) {
            if ((buflen + 4) <= getDataSize()) {
                buflen += 4;
                modifiedTime = ZipRecord.unixSecondsToDate(ByteBufferUtils.readUnsignedInt(buffer, buflen));
            }
        }

        if (0 != (flags & 0x2)) {
            if ((buflen + 4) <= getDataSize()) {
                buflen += 4;
                accessTime = ZipRecord.unixSecondsToDate(ByteBufferUtils.readUnsignedInt(buffer, buflen));
            }
        }

        if (0 != (flags & 0x4)) {
            if ((buflen + 4) <= getDataSize()) {
                buflen += 4;
                creationTime = ZipRecord.unixSecondsToDate(ByteBufferUtils.readUnsignedInt(buffer, buflen));
            }
        }
    }

    public boolean hasModifiedTime() {
        return !(null == modifiedTime);
    }

    public Date getModifiedTime() {
        return modifiedTime;
    }

    @Override
    public String toString() {
        // slice of the field data following the 4 byte header
        int length = buffer.limit() - 4;
        // The caller's buffer position is restored in the finally block, so building the string
        // leaves the buffer as it was.
        int position = buffer.position();
        ((Buffer) buffer).position(4);
        ByteBuffer data;
        try {
            data = buffer.slice();
            ((Buffer) data).limit(length);
        } finally {
            ((Buffer) buffer).position(position);
        }

        return String.format("ExtendedTimestampField(headerId=0x%04x, datasize=%d, modified: %s, access: %s, creation: %s, data: \n%s)",
                             ByteBufferUtils.readUnsignedShort(buffer, 0),
                             getDataSize(),
                             modifiedTime,
                             accessTime,
                             creationTime,
                             ByteBufferUtils.hexDump(data, data.limit()));
    }
}
