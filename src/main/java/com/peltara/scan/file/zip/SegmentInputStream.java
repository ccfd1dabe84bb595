package com.peltara.scan.file.zip;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Reads a window of a file. Each read seeks first, so several windows may share the file.
 */
public class SegmentInputStream extends InputStream {
    public final RandomAccessFile file;
    public final long offset;
    public final long length;
    public long position;

    public SegmentInputStream(RandomAccessFile file, long offset, long length) {
        this.file = file;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) < 1 ? -1 : b[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        long remaining = length - position;
        if (remaining <= 0) {
            return -1;
        }
        file.seek(offset + position);
        int n = file.read(b, off, (int) Math.min(len, remaining));
        if (n > 0) {
            position += n;
        }
        return n;
    }

    @Override
    public long skip(long n) {
        long skipped = Math.max(0, Math.min(n, length - position));
        position += skipped;
        return skipped;
    }

    @Override
    public int available() {
        return (int) Math.min(Integer.MAX_VALUE, length - position);
    }
}
