package com.peltara.android.xml;

import com.peltara.utils.ByteBufferStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * A string pool chunk (UTF-8 or UTF-16). Strings are decoded on demand.
 */
public final class StringPool {
    public static final int UTF8_FLAG = 0x100;

    public final ChunkHeader header;
    public ByteBuffer data;
    public int stringCount;
    public int flags;
    public int stringsStart;

    public StringPool(ChunkHeader header) {
        this.header = header;
    }

    /** Reads the rest of the chunk, after its 8-byte header. */
    public void read(ByteBufferStream stream) throws IOException {
        byte[] bytes = new byte[header.size - 8];
        stream.dataStream.readFully(bytes);
        data = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        stringCount = data.getInt(0);
        flags = data.getInt(8);
        stringsStart = data.getInt(12);
    }

    /** The string at index, or null when the index is out of range. */
    public String get(int index) {
        if (index < 0 || index >= stringCount) {
            return null;
        }
        // offsets in the chunk count from its start, data starts after the 8-byte header
        int pos = stringsStart - 8 + data.getInt(20 + index * 4);
        if ((flags & UTF8_FLAG) != 0) {
            pos += (data.get(pos) & 0x80) != 0 ? 2 : 1;
            int len = data.get(pos) & 0xff;
            if ((len & 0x80) != 0) {
                len = (len & 0x7f) << 8 | (data.get(pos + 1) & 0xff);
                pos++;
            }
            pos++;
            return new String(data.array(), pos, len, StandardCharsets.UTF_8);
        }
        int len = data.getShort(pos) & 0xffff;
        if ((len & 0x8000) != 0) {
            len = (len & 0x7fff) << 16 | (data.getShort(pos + 2) & 0xffff);
            pos += 2;
        }
        pos += 2;
        return new String(data.array(), pos, len * 2, StandardCharsets.UTF_16LE);
    }
}
