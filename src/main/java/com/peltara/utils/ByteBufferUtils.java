package com.peltara.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class ByteBufferUtils {
    private ByteBufferUtils() {
    }

    /** Little-endian unsigned 16-bit value at an absolute offset. */
    public static int readUnsignedShort(ByteBuffer buffer, int offset) {
        return (buffer.get(offset) & 0xff) | (buffer.get(offset + 1) & 0xff) << 8;
    }

    /** Little-endian unsigned 32-bit value at an absolute offset. */
    public static long readUnsignedInt(ByteBuffer buffer, int offset) {
        return (readUnsignedShort(buffer, offset) | (long) readUnsignedShort(buffer, offset + 2) << 16);
    }

    /** Big-endian 64-bit value read from the stream. */
    public static long readLong(InputStream in) throws IOException {
        long v = 0;
        for (int i = 0; i < 8; i++) {
            int b = in.read();
            if (b < 0) {
                throw new java.io.EOFException();
            }
            v = v << 8 | b;
        }
        return v;
    }

    public static int swap(int v) {
        return Integer.reverseBytes(v);
    }

    public static short swap(short v) {
        return Short.reverseBytes(v);
    }

    /** Hex dump of the first length bytes, width bytes a line, optionally with offsets. */
    public static String hexDump(byte[] data, int length, int width, boolean offsets) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(length, data.length); i++) {
            if (i % width == 0) {
                if (i > 0) {
                    sb.append('\n');
                }
                if (offsets) {
                    sb.append(String.format("%08x: ", i));
                }
            }
            sb.append(String.format("%02x ", data[i]));
        }
        return sb.toString();
    }

    public static String hexDump(ByteBuffer buffer, int length) {
        byte[] data = new byte[Math.min(length, buffer.limit())];
        for (int i = 0; i < data.length; i++) {
            data[i] = buffer.get(i);
        }
        return hexDump(data, data.length, 32, false);
    }
}
