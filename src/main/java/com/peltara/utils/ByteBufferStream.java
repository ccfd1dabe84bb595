package com.peltara.utils;

import com.google.common.io.CountingInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Big-endian data stream that counts the bytes read through it. A child stream reads from its
 * parent and counts from zero, so a chunk parser can tell how far into its chunk it is.
 */
public class ByteBufferStream {
    public final CountingInputStream countingStream;
    public final DataInputStream dataStream;

    public ByteBufferStream(InputStream in) {
        countingStream = new CountingInputStream(in);
        dataStream = new DataInputStream(countingStream);
    }

    public ByteBufferStream(ByteBufferStream parent) {
        this(parent.dataStream);
    }

    public short readShort() throws IOException {
        return dataStream.readShort();
    }

    public byte readByte() throws IOException {
        return dataStream.readByte();
    }

    public int readInt() throws IOException {
        return dataStream.readInt();
    }

    public int skipBytes(int n) throws IOException {
        return n > 0 ? dataStream.skipBytes(n) : 0;
    }
}
