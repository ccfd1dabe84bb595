package com.peltara.scan.file;

import com.peltara.scan.file.zip.ZipFileInputStream;

import java.io.InputStream;

/**
 * Creates the archive stream for a container file.
 */
public final class ZipStreamFactory {
    /**
     * Each call creates a new stream, and the size is passed through unchanged.
     */
    public static ZipFileInputStream createZipStream(InputStream is, long size) {
        return new ZipFileInputStream(is, size);
    }
}
