package com.peltara.utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public final class IOUtils {
    private IOUtils() {
    }

    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException | RuntimeException ignored) {
            }
        }
    }

    /** Reads the stream to its end, dropping the bytes. */
    public static void readFully(InputStream in) throws IOException {
        byte[] buf = new byte[8192];
        while (in.read(buf) >= 0) {
        }
    }

    public static byte[] toByteArray(InputStream in) throws IOException {
        return org.apache.commons.io.IOUtils.toByteArray(in);
    }
}
