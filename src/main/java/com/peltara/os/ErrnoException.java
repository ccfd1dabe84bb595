package com.peltara.os;

/**
 * A failed system call, with its errno.
 */
public class ErrnoException extends Exception {
    public final int errno;

    public ErrnoException(String message, int errno, Throwable cause) {
        super(message, cause);
        this.errno = errno;
    }

    public int getErrno() {
        return errno;
    }
}
