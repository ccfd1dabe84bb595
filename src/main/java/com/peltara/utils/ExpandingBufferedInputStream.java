/*
 * Extends BufferedInputStream so that the buffered source can be swapped and the buffer reused,
 * and so that the buffer can grow while a mark is held. The read and skip overrides delegate to
 * readBytes, readByte and skipBytes, which serve bytes from buf between pos and count and refill
 * through fillBuffer. fillBuffer either discards the buffer, shifts the marked bytes to the front,
 * or enlarges buf, then reads more from the source. setInputStream and close reset pos, markpos
 * and count but keep buf, and reading before a source is set throws IOException.
 */
package com.peltara.utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A BufferedInputStream that allows the buffer to grow (if necessary), up to the mark limit, to accommodate
 * the requested mark position. The source stream can be swapped with {@link #setInputStream(InputStream)},
 * so that one instance and its buffer can be reused.
 */
public final class ExpandingBufferedInputStream extends BufferedInputStream {

    /** Largest number of bytes the buffer grows by in a single step (8 MiB). */
    public int maxBufferSize = 8388608;

    /**
     * Constructs a new {@code ExpandingBufferedInputStream} with a 64 KiB buffer and no source stream.
     */
    public ExpandingBufferedInputStream() {
        this(0);
    }

    /**
     * Constructs a new {@code ExpandingBufferedInputStream} with a 64 KiB buffer and no source stream.
     * @param size Ignored
     */
    public ExpandingBufferedInputStream(int size) {
        // The source starts as null, so reads throw through throwIfClosed until setInputStream
        // supplies a stream.
        super(null, 65536);
        maxBufferSize = 8388608;
    }

    /**
     * Returns the current size of the internal buffer.
     * @return - the buffer size in bytes.
     */
    public int getCapacity() {
        return buf.length;
    }

    /**
     * Detaches the source stream without closing it and discards the buffered data; the buffer itself is kept.
     */
    @Override
    public void close() {
        in = null;
        pos = 0;
        markpos = -1;
        count = 0;
    }

    /**
     * Throws unconditionally, so each call below acts as a guard that follows a null check.
     */
    public static void throwIfClosed() throws IOException {
        throw new IOException("BufferedInputStream is closed");
    }

    /**
     * Sets a new source stream and resets the buffer state.
     */
    public void setInputStream(InputStream in) {
        this.in = in;
        pos = 0;
        markpos = -1;
        count = 0;
    }

    /**
     * Copies already buffered bytes first, then loops, either reading straight into the caller's
     * array or refilling buf, until the request is met, the source ends, or available() reports
     * nothing more.
     */
    public synchronized int readBytes(byte[] buffer, int offset, int length) throws IOException {
        byte[] localBuf = buf;
        if (localBuf == null) {
            throwIfClosed();
        }
        // ORing offset and length catches a negative value in either with one comparison.
        if ((offset | length) < 0 || offset > buffer.length || buffer.length - offset < length) {
            throw new ArrayIndexOutOfBoundsException(buffer.length + ", " + offset + ", " + length);
        }
        if (length == 0) {
            return 0;
        }
        InputStream localIn = in;
        if (localIn == null) {
            throwIfClosed();
        }
        int required;
        if (pos < count) {
            int copylength = count - pos >= length ? length : count
                    - pos;
            System.arraycopy(localBuf, pos, buffer, offset, copylength);
            int newPosition = pos;
            newPosition += copylength;
            pos = newPosition;
            // Once some bytes are delivered, this stops instead of blocking on a source that
            // reports nothing available.
            if (copylength == length || localIn.available() == 0) {
                return copylength;
            }
            offset += copylength;
            required = length - copylength;
        } else {
            required = length;
        }

        while (true) {
            int read;
            /*
             * If we're not marked and the required size is at least the buffer size, simply read the bytes
             * directly bypassing the buffer.
             */
            if (markpos == -1 && required >= localBuf.length) {
                read = localIn.read(buffer, offset, required);
                if (read == -1) {
                    // Returns -1 only when nothing was delivered in this call; otherwise it
                    // returns the count so far, e.g. length 10 with 4 bytes from the buffer and
                    // then end of stream returns 4.
                    return required == length ? -1 : length - required;
                }
            } else {
                if (fillBuffer(localIn, localBuf) == -1) {
                    return required == length ? -1 : length - required;
                }
                // fillBuffer may replace buf when it grows, so the local reference must be
                // refreshed before copying.
                if (localBuf != buf) {
                    localBuf = buf;
                    if (localBuf == null) {
                        throwIfClosed();
                    }
                }
                read = count - pos >= required ? required : count
                        - pos;
                System.arraycopy(localBuf, pos, buffer, offset, read);
                int newPosition = pos + read;
                pos = newPosition;
            }
            required -= read;
            if (required == 0) {
                return length;
            }
            if (localIn.available() == 0) {
                return length - required;
            }
            offset += read;
        }
    }

    @Override
    public synchronized int read(byte[] buffer, int offset, int length) throws IOException {
        return readBytes(buffer,offset,length);
    }

    public int fillBuffer(InputStream localIn, byte[] localBuf) throws IOException {
        // With no mark, or with pos already marklimit or more past the mark, the buffered bytes
        // need not be kept and are overwritten from index 0; a read result of 0 or -1 leaves the
        // state untouched.
        if (markpos == -1 || pos - markpos >= marklimit) {
            int result = localIn.read(localBuf);
            if (result <= 0) {
                return result;

            }
            markpos = -1;
            pos = 0;
            int newCount = result != -1 ? result : 0;
            count = newCount;
            return result;
        }
        // A mark above 0 is kept by shifting the bytes from markpos onward to the front; a mark at
        // 0 with a marklimit above the capacity grows the buffer only when it is full.
        if (markpos != 0 || marklimit <= localBuf.length) {
            if (markpos > 0) {
                System.arraycopy(localBuf, markpos, localBuf, 0, localBuf.length - markpos);
            }
        } else if (count == localBuf.length) {

            // Growth doubles small buffers but adds at most maxBufferSize: 64 KiB becomes 128 KiB,
            // while 16 MiB becomes 24 MiB; the result is capped at marklimit, and the negative
            // test catches int overflow.
            int newLength = Math.min(localBuf.length, maxBufferSize) + localBuf.length;
            if (newLength < 0 || newLength > marklimit) {
                newLength = marklimit;
            }
            byte[] newbuffer = new byte[newLength];
            System.arraycopy(localBuf, 0, newbuffer, 0, localBuf.length);
            buf = newbuffer;
            localBuf = newbuffer;

        }
        // After the shift the mark sits at index 0, so pos becomes its distance from the mark.
        int offset = pos - markpos;
        pos = offset;
        markpos = 0;
        count = 0;
        // New bytes go after pos; on -1 count equals pos, which leaves no unread bytes.
        int byteCount = localIn.read(localBuf, pos, localBuf.length - pos);
        int newPosition = byteCount > 0 ? pos + byteCount : pos;
        count = newPosition;
        return byteCount;
    }

    public synchronized long skipBytes(long byteCount) throws IOException {
        byte[] localBuf = buf;
        InputStream localIn = in;
        if (localBuf == null) {
            throwIfClosed();
        }
        if (byteCount < 1) {
            return 0;
        }
        if (localIn == null) {
            throwIfClosed();
        }
        // The bytes already buffered are consumed first.
        long skipped = count - pos;

        if (skipped >= byteCount) {
            int newPosition = pos;
            newPosition += byteCount;
            pos = newPosition;
            return byteCount;
        }

        pos = count;
        // Without a mark, or when the skip passes marklimit, the skipped bytes need not stay in
        // the buffer, so the source's own skip is used.
        if (markpos == -1 || byteCount > marklimit) {
            return skipped + localIn.skip(byteCount - skipped);
        }

        // With a mark, the skipped bytes are read into the buffer so that reset can still return
        // to them; only one refill happens, so fewer bytes than requested may be reported.
        if (fillBuffer(localIn, localBuf) == -1) {
            return skipped;
        }
        long read = count - pos;
        long required = byteCount - skipped;
        if (read >= required) {
            int newPosition = pos;
            newPosition += required;
            pos = newPosition;
            return byteCount;
        }
        pos = count;

        return skipped + read;
    }

    @Override
    public synchronized long skip(long byteCount) throws IOException {
        return skipBytes(byteCount);
    }

    public synchronized int readByte() throws IOException {
        byte[] localBuf = buf;
        InputStream localIn = in;
        if (localBuf == null || localIn == null) {
            throwIfClosed();
        }
        if (pos < count || fillBuffer(localIn, localBuf) != -1) {
            if (localBuf != buf) {
                localBuf = buf;
                if (localBuf == null) {
                    throwIfClosed();
                }
            }
            // fillBuffer can return 0, so this checks that a byte is actually present before
            // returning it.
            if (count - pos > 0) {
                int newPosition = pos + 1;
                pos = newPosition;
                return localBuf[pos - 1] & 0xff;
            }
        }
        return -1;
    }

    @Override
    public synchronized int read() throws IOException {
        return readByte();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + System.identityHashCode(this) + "-wraps-" + in;
    }
}
