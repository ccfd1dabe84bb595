package com.peltara.scan.file.zip;

import com.google.common.io.CountingInputStream;
import com.peltara.utils.SignatureMatcher;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UnboundedStoredEntry is an InputStream implementation for reading stored zip entries
 * where the entry size is not known, such that the stream ends where the next zip record
 * header is found.
 *
 * This InputStream uses a standard set of "magic" bytes to find the start of the next
 * record, so reads should be at least as long as the longest signature.
 */
public final class UnboundedStoredEntryInputStream extends InputStream {
    public static final Logger logger = LoggerFactory.getLogger(UnboundedStoredEntryInputStream.class);
    public boolean eof = false;
    public final CountingInputStream counting;
    public final SignatureMatcher matcher;

    public UnboundedStoredEntryInputStream(ZipFileInputStream zipStream) {
        this.counting = zipStream.getCountingStream();
        this.matcher = zipStream.getSignatureMatcher();

        if (!counting.markSupported()) {
            throw new IllegalArgumentException(
                "UnboundedStoredEntryInputStream requires that the underlying zip InputStream support mark and reset methods");
        }
    }

    @Override
    public int read() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // attempt to read enough data to find at least one signature
        if (length < ZipFileInputStream.maxSignatureLength) {
            String message = String.format("Reading fewer than %d bytes from an UnboundedStoredEntryInputStream. " +
                "The stream may fail to identify a zip record header and read into the next entry.",
                ZipFileInputStream.maxSignatureLength);
            logger.warn(message);
        }

        if (eof) {
            return -1;
        }

        // Marked so the read can be rewound, either to stop at a signature or to re-read the tail.
        counting.mark(length);

        int read = 0;

        while (read < length) {
            int upto = counting.read(buffer, offset + read, length - read);

            if (upto < 0) {
                eof = true;
                break;
            }

            read = read + upto;
        }

        // match.position is an index into buffer, hence the subtraction of offset.
        SignatureMatcher.SignatureMatch match = matcher.find(buffer, offset, read);

        if (null != match) {
            eof = true;
            // Rewinding and skipping up to the signature leaves the next record header unread for
            // the zip stream. A signature at the very start returns 0.
            counting.reset();
            counting.skip(match.position - offset);
            read = match.position - offset;
        } else if (!eof) {
            // we should back up enough to avoid missing any signatures which span buffers
            int rollback = read - (ZipFileInputStream.maxSignatureLength - 1);

            if (rollback > 0) {
                counting.reset();
                counting.skip(rollback);
                read = rollback;
            }
        }

        return read;
    }

    @Override
    public void mark(int readlimit) {
        counting.mark(readlimit);
    }

    @Override
    public void reset() throws IOException {
        counting.reset();
    }

    @Override
    public boolean markSupported() {
        return counting.markSupported();
    }
}
