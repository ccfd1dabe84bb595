package com.peltara.scan.file.zip;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import lombok.SneakyThrows;

import org.apache.commons.io.input.BoundedInputStream;

/**
 * An InputStream which inflates a deflate zip entry for reading
 */
public final class DeflatedEntryInputStream extends InputStream {
    /**
     * Stays true until the inflater has consumed input. A failure while it is true falls back to
     * reading the entry as stored data.
     */
    public boolean firstRead = true;
    public final ZipFileInputStream zipStream;
    public InputStream input;
    public final LocalFileHeader entry;
    public final Inflater inflater;
    public final byte[] inputBuffer;
    public boolean exhausted = false;
    public boolean inflating = true;

    /**
     * Create a new DeflatedEntryInputStream for the zip InputStream and local file header entry
     * @param zipStream the zip InputStream to read from. Should be pointed at the start of the entry data.
     * @param entry the entry to read
     */
    public DeflatedEntryInputStream(ZipFileInputStream zipStream, LocalFileHeader entry) {
        this.zipStream = zipStream;
        input = zipStream.getCountingStream();

        // read() rewinds with reset(), so the counting stream must support mark.
        if (!input.markSupported()) {
            throw new IllegalArgumentException(
                "DeflatedEntryInputStream requires that the underlying zip InputStream support mark and reset methods");
        }

        this.entry = entry;

        // Nowrap mode is used because zip entries hold raw deflate data with no zlib header or
        // trailer.
        inflater = new Inflater(true);
        inputBuffer = new byte[512];
    }

    @Override
    public int read() {
        // Only the bulk read is supported.
        throw new UnsupportedOperationException();
    }

    @Override
    @SneakyThrows
    public int read(byte[] b, int off, int len) {
        if (exhausted) {
            return -1;
        } else if (inflating) {
            int inflated = 0;

            while (inflated < len) {
                try {
                    int count = inflater.inflate(b, off + inflated, len - inflated);

                    if (count == 0) {
                        if (inflater.finished() || inflater.needsDictionary()) {
                            exhausted = true;

                            // skip the underlying stream to the end of the deflated data
                            long position = entry.recordOffset + 30 + entry.getNameLength() + (entry.buffer.getShort(28) & 0xFFFF);
                            position += inflater.getBytesRead();
                            // Reset returns to the mark taken before the last fill, and Guava's
                            // CountingInputStream restores its count along with it. The skip is
                            // therefore the exact distance to the end of the deflated data.
                            input.reset();
                            input.skip(position - zipStream.countingStream.getCount());

                            if (inflated > 0) {
                                return inflated;
                            } else {
                                return -1;
                            }
                        } else if (inflater.needsInput()) {
                            // Mark before reading so that it is possible to skip the bytes read
                            // by the inflater if the stream is left open for additional reads.
                            input.mark(inputBuffer.length);
                            // The mark limit equals the buffer length, so reset stays valid after
                            // one fill.
                            final int fill = input.read(inputBuffer, 0, inputBuffer.length);

                            // On the first read, if the inflater consumed zero bytes, its
                            // possible the data might be uncompressed; push-back will be
                            // performed when the exception is caught below.
                            if (firstRead && inflater.getBytesRead() > 0) {
                                firstRead = false;
                            }

                            if (fill >= 0) {
                                inflater.setInput(inputBuffer, 0, fill);
                            } else {
                                // An end of stream during inflation is caught below like a format
                                // error.
                                throw new EOFException("Truncated deflated entry");
                            }
                        }
                    } else {
                        inflated += count;
                    }
                } catch (DataFormatException | EOFException e) {
                    // A failure before the inflater consumed any input may mean the entry
                    // is not deflated at all; any later failure means a truncated entry.
                    if (firstRead) {
                        firstRead = false;
                    } else {
                        // The anomaly is recorded on the zip stream and also thrown. @SneakyThrows
                        // lets this checked exception escape read().
                        ZipAnomalyDetected anomaly = new ZipAnomalyDetected(16,
                                                     String.format("Truncated zip entry: %s",
                                                                   entry.toString()),
                                                     67324752,
                                                     entry.recordOffset);
                        zipStream.anomalies.add(anomaly);
                        throw anomaly;
                    }

                    // Rewind to the start of the input read by the inflater and consume
                    // the entry content as stored data instead.
                    inflating = false;

                    input.reset();

                    // With a known size, the stored data is bounded by the compressed size;
                    // otherwise it ends at the next record signature.
                    input = zipStream.isEntryTruncated(entry) ?
                                new BoundedInputStream(input, entry.getCompressedSize()) :
                                new UnboundedStoredEntryInputStream(zipStream);

                    int read = 0;

                    while (read < len) {
                        int upto = input.read(b, off + read, len - read);

                        if (upto < 0) {
                            exhausted = true;
                            if (read == 0) {
                                return -1;
                            }
                            break;
                        }

                        read = read + upto;
                    }

                    return read;
                }
            }

            return inflated;
        } else {
            int read = 0;

            while (read < len) {
                int upto = input.read(b, off + read, len - read);

                if (upto < 0) {
                    exhausted = true;
                    if (read == 0) {
                        return -1;
                    }
                    break;
                }

                read = read + upto;
            }

            return read;
        }
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public void mark(int readlimit) {
        // no-op
    }

    @Override
    public void reset() throws IOException {
        throw new IOException(String.format("%s does not support mark/reset", "b"));
    }

    @Override
    public void close() {
        // Frees the inflater only; the underlying zip stream stays open.
        inflater.end();
    }
}
