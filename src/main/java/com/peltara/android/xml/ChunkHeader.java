package com.peltara.android.xml;

import com.peltara.utils.ByteBufferStream;
import com.peltara.utils.ByteBufferUtils;
import java.io.IOException;

/**
 * The 8-byte header of a binary resource chunk: type, header size, total size (little-endian).
 */
public final class ChunkHeader {
    public int type;
    public int headerSize;
    public int size;

    public void read(ByteBufferStream stream) throws IOException {
        read(stream, false);
    }

    /**
     * @param skipPadding skip zero words in front of the chunk (such as the type id offset that
     *                    newer package headers carry)
     */
    public void read(ByteBufferStream stream, boolean skipPadding) throws IOException {
        int word = ByteBufferUtils.swap(stream.dataStream.readInt());
        while (skipPadding && word == 0) {
            word = ByteBufferUtils.swap(stream.dataStream.readInt());
        }
        type = word & 0xffff;
        headerSize = word >>> 16;
        size = ByteBufferUtils.swap(stream.dataStream.readInt());
    }

    @Override
    public String toString() {
        return String.format("type=0x%04x headerSize=%d size=%d", type, headerSize, size);
    }
}
