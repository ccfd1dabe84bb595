package com.peltara.io;

import java.nio.ByteBuffer;

/**
 * A region [offset, offset + length) of a byte buffer.
 */
public class BufferRegion {
    public final ByteBuffer byteBuffer;
    public final int offset;
    public final int length;

    public BufferRegion(ByteBuffer byteBuffer, int offset, int length) {
        this.byteBuffer = byteBuffer;
        this.offset = offset;
        this.length = length;
    }
}
