/*
 * Reads a file through a raw descriptor opened read-only by the Os wrapper, turning ErrnoException
 * into IOException. The byte-array read does the bounds checks and the actual read, and the
 * single-byte and whole-array reads delegate to it. available and skip work by seeking on the
 * descriptor, and close guards its flag with a lock so the descriptor is closed once.
 */
package com.peltara.os.input;

import android.system.OsConstants;

import com.peltara.os.ErrnoException;
import com.peltara.os.Os;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public final class FileDescriptorInputStream extends InputStream {
    /**
     * The file descriptor that represents this file input stream.
     */
    public final FileDescriptor fd;

    /**
     * Lock object to protect access to resources that should not be altered
     * by more than one thread at any given time.
     */
    public final Object lock = new Object();

    public volatile boolean closed = false;

    @Override
    public final int read(byte[] buffer, int offset, int byteCount) throws IOException {
        int length = buffer.length;
        if (length < 0) {
            throw new ArrayIndexOutOfBoundsException("Negative length: " + length);
        }
        // OR-ing the two values is negative if either is, and comparing against length - byteCount
        // avoids overflowing offset + byteCount. With length 10, offset 8 and byteCount 4, 8 > 6,
        // so it throws.
        if ((offset | byteCount) < 0 || offset > length - byteCount) {
            throw new ArrayIndexOutOfBoundsException("length=" + length
                    + "; regionStart=" + offset
                    + "; regionLength=" + byteCount);
        }
        if (!fd.valid() && byteCount > 0) throw new IOException("Stream Closed");
        if (byteCount == 0) return 0;
        try {
            // A non-blocking descriptor without data ready reports zero bytes read.
            int fileReadBytes = Os.fileReadBytes(fd, buffer, offset, byteCount);
            return (fileReadBytes == 0) ? -1 : fileReadBytes;
        } catch (ErrnoException errnoException) {
            // EAGAIN means no data is ready yet on a non-blocking descriptor; it is reported as 0
            // bytes rather than as an error or end of stream.
            if (errnoException.getErrno() == OsConstants.EAGAIN) {
                return 0;
            }
            throw new IOException(errnoException.getMessage());
        }
    }

    public FileDescriptorInputStream(File file) throws FileNotFoundException {
        String path = (file != null ? file.getPath() : null);
        if (path == null) {
            throw new NullPointerException();
        }
        if (containsNullByte(path)) {
            throw new FileNotFoundException("Invalid file path");
        }
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkRead(path);
        }
        try {
            fd = Os.fileOpen(path, OsConstants.O_RDONLY, 0);
        } catch (ErrnoException errnoException) {
            throw new FileNotFoundException(path + ": " + errnoException.getMessage());
        }
    }

    public FileDescriptorInputStream(String path) throws FileNotFoundException {
        this(path != null ? new File(path) : null);
    }

    /**
     * Check the path for null byte
     */
    public static boolean containsNullByte(String path) {
        // indexOf(0) looks for the char with code 0 and returns -1 when it is absent, so the
        // result is true only if one is found.
        return !(path.indexOf(0) < 0);
    }

    @Override
    public final int available() throws IOException {
        if (closed) {
            throw new IOException("Stream Closed");
        }
        try {
            // Seeking to the end moves the file position, so the original position is restored
            // afterwards. From position 100 in a 250-byte file this gives 150.
            long currentPosition = Os.fileSeek(fd, 0L, OsConstants.SEEK_CUR);
            long endOfFilePosition = Os.fileSeek(fd, 0L, OsConstants.SEEK_END);
            Os.fileSeek(fd, currentPosition, OsConstants.SEEK_SET);
            long bytesLeft = endOfFilePosition - currentPosition;
            return (int) Math.min(bytesLeft, Integer.MAX_VALUE);
        } catch (ErrnoException errnoException) {
            throw new IOException(errnoException.getMessage());
        }
    }

    @Override
    public final void close() throws IOException {
        // Only the first caller flips the flag and goes on to close the descriptor; later and
        // concurrent callers return at once.
        synchronized (lock) {
            if (closed) {
                return;
            }
            closed = true;
        }
        try {
            Os.fileClose(fd);
        } catch (ErrnoException errnoException) {
            throw new IOException(errnoException.getMessage());
        }
    }

    @Override
    public final void finalize() throws IOException {
        if (fd != null && fd != FileDescriptor.in) {
            close();
        }
    }

    @Override
    public final int read() throws IOException {
        byte[] b = new byte[1];
        // Masking with 0xff turns the signed byte into 0 to 255, so a stored 0xFF reads as 255,
        // not as the end-of-stream -1.
        return read(b, 0, 1) != -1 ? b[0] & 0xff : -1;
    }

    @Override
    public final int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public final long skip(long byteCount) throws IOException {
        if (!fd.valid()) throw new IOException("Stream Closed");
        try {
            long startPosition = Os.fileSeek(fd, 0L, OsConstants.SEEK_CUR);
            // The skipped count is the difference between the positions before and after the
            // relative seek. If seeking fails, the base InputStream skip, which reads and
            // discards, is used instead.
            return Os.fileSeek(fd, byteCount, OsConstants.SEEK_CUR) - startPosition;
        } catch (ErrnoException errnoException) {
            return super.skip(byteCount);
        }
    }
}
