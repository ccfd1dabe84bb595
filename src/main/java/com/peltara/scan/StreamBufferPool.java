package com.peltara.scan;

import java.util.ArrayDeque;

/**
 * Reuses stream buffers of one size. Keeps at most max free buffers; min are made up front.
 */
public class StreamBufferPool {
    public final int size;
    public final boolean hash;
    public final boolean entropy;
    public final int max;
    public final ArrayDeque<StreamBuffer> free = new ArrayDeque<StreamBuffer>();

    public StreamBufferPool(int size, boolean hash, boolean entropy, int min, int max) {
        this.size = size;
        this.hash = hash;
        this.entropy = entropy;
        this.max = max;
        for (int i = 0; i < min; i++) {
            free.push(new StreamBuffer(size, hash, entropy));
        }
    }

    public static StreamBufferPool create(int size, boolean hash, boolean entropy, int min, int max) {
        return new StreamBufferPool(size, hash, entropy, min, max);
    }

    public synchronized StreamBuffer acquire() {
        StreamBuffer b = free.poll();
        return b != null ? b : new StreamBuffer(size, hash, entropy);
    }

    public synchronized void release(StreamBuffer buffer) {
        buffer.source = null;
        if (free.size() < max) {
            free.push(buffer);
        }
    }
}
