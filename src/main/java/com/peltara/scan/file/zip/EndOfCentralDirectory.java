package com.peltara.scan.file.zip;

import com.google.common.io.CountingInputStream;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The end of the central directory record.
 * <p>
 * Offset is from the start of the zip file
 */
public final class EndOfCentralDirectory extends ZipRecord {

    /**
     * A comment of up to 65535 bytes may follow this fixed part; it is not read here.
     */
    static final int SIZE = 22;

    /**
     * Creates a new instance of EndOfCentralDirectory from an InputStream.
     *
     * @throws ZipAnomalyDetected
     */
    public EndOfCentralDirectory(CountingInputStream in, long startOffset) throws ZipAnomalyDetected {
        // The offset is set first because a stream has no position of its own.
        this.recordOffset = startOffset;
        this.parseFromStream(in);
    }

    /**
     * Creates a new instance of EndOfCentralDirectory from an RandomAccessFile.
     */
    public EndOfCentralDirectory(RandomAccessFile raf) throws IOException {
        this.parseFromFile(raf);
    }

    /**
     * Reads the record from the stream. The record offset is already set.
     *
     * @throws ZipAnomalyDetected
     */
    public final void parseFromStream(CountingInputStream buf) throws ZipAnomalyDetected {
        buffer = readLittleEndianBuffer(buf, SIZE);

        // The stream form reports offset -1 since there is no file position.
        if (this.getSignature() != 101010256) {
            throw new ZipAnomalyDetected(
                    5, "Signature " + Integer.toHexString(this.getSignature()), 101010256, -1L
            );
        }
    }

    public final void parseFromFile(RandomAccessFile raf) throws IOException {
        recordOffset = raf.getFilePointer();
        // Reading starts at the current file pointer, so callers seek to the record first.
        buffer = ZipRecord.readLittleEndianBuffer(raf, SIZE);

        if (this.getSignature() != 101010256) {
            throw new ZipAnomalyDetected(
                    5, "Signature " + Integer.toHexString(this.getSignature()), 101010256, recordOffset
            );
        }
    }

    /**
     * Total number of entries in the central directory.
     *
     * @return total number of entries in the central directory as <em>unsigned</em>
     * 16-bit <code>short</code>.
     */
    public final int getEntryCount() {
        // Masked, so counts up to 65535 are reported correctly.
        return buffer.getShort(10) & 0xFFFF;
    }

    /**
     * Size of the central directory.
     *
     * @return the size of the central directory in bytes as <em>unsigned</em>
     * 32-bit <code>int</code>.
     */
    public final long getCentralDirectorySize() {
        // Masked so sizes of 2^31 and above stay positive.
        return buffer.getInt(12) & 0xFFFFFFFFL;
    }

    /**
     * Offset of the central directory.
     *
     * @return the offset as <em>unsigned</em> 32-bit <code>long</code>.
     */
    public final long getCentralDirectoryOffset() {
        // This offset is relative to the first local file header; RandomAccessZipFile adds the
        // prefix length to it.
        return buffer.getInt(16) & 0xFFFFFFFFL;
    }

    @Override
    public final String toString() {
        StringBuilder v = new StringBuilder();
        v.append("-- EndOfCentralDirectory -- ")
                .append("entries: ").append(this.getEntryCount())
                .append(" dsz: ").append(getCentralDirectorySize())
                .append(" doffs: ").append(getCentralDirectoryOffset())
                .append(" zcl: ").append(buffer.getShort(20) & 0xFFFF);
        return v.toString();

    }
}
