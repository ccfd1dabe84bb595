package com.peltara.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This maintains a byte-indexed histogram over an arbitrary stream of bytes.
 */
public final class ByteHistogram {
    private static final Logger log = LoggerFactory.getLogger(ByteHistogram.class);

    public long[] counts;
    public long total;

    public static final double LOG_256 = Math.log(256);

    public ByteHistogram() {
        reset();
    }

    public void reset() {
        // One slot per unsigned byte value; reset replaces the array instead of clearing it.
        counts = new long[256];
        total = 0;
    }

    /**
     * Updates this histogram with a byte sequence.
     *
     * @param b
     *     The source buffer
     *
     * @param off
     *     The offset of the first data byte in <code>b</code>
     *
     * @param len
     *     The number of data bytes in <code>b</code>
     */
    public void update(byte[] b, int off, int len) {
        final int end = off + len;
        // Masking maps signed bytes -128..-1 to indices 128..255.
        for (int i = off; i < end; i++)
            counts[b[i] & 0xFF]++;
        total += len;
    }
}
