package com.peltara.utils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayDeque;

/**
 * Reuses the large buffered streams put over archive entries.
 */
public final class BufferPool {
    private static final BufferPool INSTANCE = new BufferPool();
    public static final int MAX_FREE = 8;

    public final ArrayDeque<ExpandingBufferedInputStream> free = new ArrayDeque<ExpandingBufferedInputStream>();

    public static BufferPool getInstance() {
        return INSTANCE;
    }

    public synchronized BufferedInputStream acquire(InputStream in) {
        ExpandingBufferedInputStream s = free.poll();
        if (s == null) {
            s = new ExpandingBufferedInputStream();
        }
        s.setInputStream(in);
        return s;
    }

    /** Returns a stream to the pool; null and foreign streams are ignored. */
    public synchronized void release(BufferedInputStream stream) {
        if (stream instanceof ExpandingBufferedInputStream) {
            ExpandingBufferedInputStream s = (ExpandingBufferedInputStream) stream;
            s.close();
            if (free.size() < MAX_FREE && !free.contains(s)) {
                free.push(s);
            }
        }
    }
}
