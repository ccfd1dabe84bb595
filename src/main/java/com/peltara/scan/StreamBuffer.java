package com.peltara.scan;

import java.io.IOException;
import java.io.InputStream;

/**
 * Content buffer fed by an input stream.
 */
public class StreamBuffer extends ContentBuffer {
    public InputStream source;

    public StreamBuffer(int size, boolean hash, boolean entropy) {
        super(size, hash, entropy);
    }

    public void fill(InputStream source, int size) {
        acquire(size);
        this.source = source;
    }

    @Override
    public int sourceRead(byte[] array, int off, int length) throws IOException {
        if (source == null || length <= 0) {
            return 0;
        }
        return source.read(array, off, length);
    }
}
