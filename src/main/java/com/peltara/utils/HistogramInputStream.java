/*
 * Passes reads through to the source stream and adds every byte actually returned to the public
 * histogram. skip goes straight to the source, so skipped bytes are never counted.
 */
package com.peltara.utils;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HistogramInputStream extends InputStream {
    private static final Logger log = LoggerFactory.getLogger(HistogramInputStream.class);

    public final ByteHistogram histogram = new ByteHistogram();
    public final InputStream source;

    public HistogramInputStream(InputStream is) {
        this.source = is;
    }

    @Override public int read() throws IOException {
        int value = source.read();

        if (value >= 0) {
            // The single byte is wrapped in a one-element array so the same range update records
            // it.
            histogram.update(new byte[]{ (byte)value }, 0, 1);
        }

        return value;
    }

    @Override public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override public int read(byte[] b, int off, int len) throws IOException {
        int count = source.read(b, off, len);

        // Only positive counts are recorded, so end of stream (-1) and empty reads leave the
        // totals unchanged.
        if (count > 0)
            histogram.update(b, off, count);

        return count;
    }

    @Override public long skip(long n) throws IOException {
        return source.skip(n);
    }

}
