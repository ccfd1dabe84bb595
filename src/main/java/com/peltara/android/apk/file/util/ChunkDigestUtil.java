package com.peltara.android.apk.file.util;

/**
 * Helpers for the chunked content digest of APK signature schemes v2 and v3.
 */
public final class ChunkDigestUtil {
    private ChunkDigestUtil() {
    }

    /** Writes value as 4 little-endian bytes at offset. */
    public static void putLittleEndian(byte[] bytes, int value, int offset) {
        bytes[offset] = (byte) value;
        bytes[offset + 1] = (byte) (value >>> 8);
        bytes[offset + 2] = (byte) (value >>> 16);
        bytes[offset + 3] = (byte) (value >>> 24);
    }

    /** The file range [start, end). */
    public static final class ChunkRange {
        public final long start;
        public final long end;

        public ChunkRange(long start, long end) {
            this.start = start;
            this.end = end;
        }
    }
}
