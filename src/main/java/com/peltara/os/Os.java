package com.peltara.os;

import java.io.FileDescriptor;

/**
 * File system calls through {@link android.system.Os}, failing with {@link ErrnoException}.
 */
public final class Os {
    private Os() {
    }

    public static FileDescriptor fileOpen(String path, int flags, int mode) throws ErrnoException {
        try {
            return android.system.Os.open(path, flags, mode);
        } catch (android.system.ErrnoException e) {
            throw wrap(e);
        }
    }

    public static int fileReadBytes(FileDescriptor fd, byte[] buffer, int offset, int byteCount)
            throws ErrnoException {
        try {
            return android.system.Os.read(fd, buffer, offset, byteCount);
        } catch (android.system.ErrnoException e) {
            throw wrap(e);
        } catch (java.io.InterruptedIOException e) {
            throw new ErrnoException(e.getMessage(), android.system.OsConstants.EINTR, e);
        }
    }

    public static long fileSeek(FileDescriptor fd, long offset, int whence) throws ErrnoException {
        try {
            return android.system.Os.lseek(fd, offset, whence);
        } catch (android.system.ErrnoException e) {
            throw wrap(e);
        }
    }

    public static void fileClose(FileDescriptor fd) throws ErrnoException {
        try {
            android.system.Os.close(fd);
        } catch (android.system.ErrnoException e) {
            throw wrap(e);
        }
    }

    /** Status of the path itself (a link is not followed). */
    public static com.peltara.os.struct.Stat lstat(String path) throws ErrnoException {
        try {
            android.system.StructStat st = android.system.Os.lstat(path);
            return new com.peltara.os.struct.Stat(st.st_size, st.st_mode, st.st_uid, st.st_gid, st.st_atime,
                    st.st_mtime, st.st_ctime);
        } catch (android.system.ErrnoException e) {
            throw wrap(e);
        }
    }

    private static ErrnoException wrap(android.system.ErrnoException e) {
        return new ErrnoException(e.getMessage(), e.errno, e);
    }
}
