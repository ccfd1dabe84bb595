package com.peltara.scan.file.zip;

import com.peltara.utils.ByteBufferUtils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Iterator;

import lombok.SneakyThrows;

/**
 * File offset of the header = offset
 * (size = 46)
 */
public final class CentralDirectoryFileHeader extends ZipRecord {

    /**
     * This is the fixed part only. The file name, extra field and comment follow in the trailing
     * buffer.
     */
    static final int SIZE = 46;

    /**
     * Creates a new instance of CentralDirectoryFileHeader from an InputStream.
     */
    public CentralDirectoryFileHeader(FilterInputStream in, long startOffset, long length) throws ZipAnomalyDetected {
        // recordOffset must be set before parsing, because the length check in parseFromStream
        // uses it.
        this.recordOffset = startOffset;
        this.parseFromStream(in, length);
    }

    /**
     * Creates a new instance of CentralDirectoryFileHeader from an RandomAccessFile.
     */
    public CentralDirectoryFileHeader(RandomAccessFile raf) throws IOException {
        this.parseFromFile(raf);
    }

    public final void parseFromFile(RandomAccessFile raf) throws IOException {
        recordOffset = raf.getFilePointer();
        // Reading starts at the current file pointer, so callers must seek to the record first.
        buffer = readLittleEndianBuffer(raf, SIZE);

        if (33639248 != getSignature()) {
            throw new ZipAnomalyDetected(4,
                    "Signature " + Integer.toHexString(getSignature()),
                    33639248, raf.getFilePointer() - 4L);
        }

        // These are three unsigned 16-bit lengths, at most 196605 in total, so the sum fits in an
        // int. For example, name 10 + extra 24 + comment 0 = 34 trailing bytes.
        int total = getFileNameLength();
        total += buffer.getShort(30) & 0xFFFF; // extra
        total += buffer.getShort(32) & 0xFFFF; // comment

        // The trailing buffer holds the name, extra field and comment in that order. getFileName
        // and getExtraFields depend on this order.
        trailingBuffer = readLittleEndianBuffer(raf, total);
    }

    /**
     * Reads the record from the stream. The record offset is already set.
     */
    @SneakyThrows
    public final void parseFromStream(FilterInputStream fStream, long remaining) {

        // Read the initial header
        buffer = readLittleEndianBuffer(fStream, SIZE);

        // A stream has no file position, so the anomaly carries offset -1.
        if (33639248 != getSignature()) {
            throw new ZipAnomalyDetected(
                    4, "Signature " + Integer.toHexString(getSignature()), 33639248, -1L
            );
        }

        // Read in the trailing content
        int total = getFileNameLength();
        total += buffer.getShort(30) & 0xFFFF; // extra
        total += buffer.getShort(32) & 0xFFFF; // comment

        // Sanity checks
        if (remaining > -1 && recordOffset > 0 && !(remaining - (recordOffset + total + EndOfCentralDirectory.SIZE) >= 0L)) {
            throw new ZipAnomalyDetected(
                    3,
                    "Unexpected data section length declared in header",
                    33639248,
                    (recordOffset - SIZE)
            );
        }

        // The trailing data is read only after the check, so a length that cannot fit is never
        // read.
        trailingBuffer = readLittleEndianBuffer(fStream, total);
    }

    /**
     * Reads the uncompressed file size.
     *
     * @return the uncompressed file size as <em>unsigned</em> 32-bit <code>long</code>.
     */
    public final long getUncompressedSize() {
        // The mask keeps sizes of 2^31 and above positive.
        return buffer.getInt(24) & 0xFFFFFFFFL;
    }

    /**
     * Reads the compressed file size.
     *
     * @return the compressed file size as <em>unsigned</em> 32-bit <code>long</code>.
     */
    public final long getCompressedSize() {
        return buffer.getInt(20) & 0xFFFFFFFFL;
    }


    /**
     * Reads the local header offset.
     *
     * @return the relative offset as <em>unsigned</em> 32-bit <code>long</code>.
     */
    public final long getLocalHeaderOffset() {
        return buffer.getInt(42) & 0xFFFFFFFFL;
    }

    /**
     * Reads the compression method.
     *
     * @return the compression method as <code>short</code>.
     */
    public final short getCompressionMethod() {
        // Not masked, so method values above 32767 come out negative.
        return buffer.getShort(10);
    }

    public final String getFileName() {
        try {
            // The name is the first file-name-length bytes of the trailing buffer. It is always
            // decoded as UTF-8; no flag bits are consulted.
            return new String(trailingBuffer.array(), 0, getFileNameLength(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Should never occur as we will always be using UTF-8
            throw new UnsupportedOperationException("UTF-8 is not a recognized encoding");
        }
    }

    /**
     * Reads the file name length.
     *
     * @return the file name length as <em>unsigned</em> <code>short</code>.
     */
    public final int getFileNameLength() {
        return buffer.getShort(28) & 0xFFFF;
    }

    /**
     * Reads the eight bytes starting at the DOS file time.
     *
     * @return the DOS time, DOS date and CRC-32 fields read as one <code>long</code>
     */
    public final long getDosDateTime() {
        // Little-endian bytes 12 to 19: the time is in the low 16 bits, the date in the next 16
        // bits, and the CRC-32 in the high 32 bits.
        return buffer.getLong(12);
    }

    /**
     * From the trailing buffer, read out the extra fields.
     *
     * @return an iterator across all the extra fields attached here
     */
    public final Iterator<ExtraField> getExtraFields() {
        // Slice the extra field out of the trailing buffer, where it follows the file name
        ByteBuffer trailing = this.trailingBuffer;
        int fileNameLength = getFileNameLength();
        int extraFieldLength = buffer.getShort(30) & 0xFFFF;
        // The position is saved and restored in finally, so the trailing buffer is left as found
        // even if slicing throws.
        int position = trailing.position();
        ((Buffer) trailing).position(fileNameLength);
        ByteBuffer extraField;
        try {
            // The slice shares content with the trailing buffer and starts just after the name.
            // The limit cuts off the comment.
            extraField = trailing.slice();
            ((Buffer) extraField).limit(extraFieldLength);
        } finally {
            ((Buffer) trailing).position(position);
        }

        return ExtraFields.iterator(extraField);
    }

    @Override
    public final String toString() {
        StringBuilder v = new StringBuilder();

        // Header information
        v.append("-- CentralDirectoryFileHeader -- ")
                .append("name: " + getFileName())
                .append(" gpf: 0x" + Integer.toHexString(
                        buffer.getShort(8)
                ))
                .append(" disk: " + (
                        buffer.getShort(34) & 0xFFFF
                ))
                .append(" crc32: " + Integer.toHexString(
                        buffer.getInt(16)
                ))
                .append(" offset: 0x" + Long.toHexString(recordOffset))
                .append(" LHoffs: 0x" + Long.toHexString(getLocalHeaderOffset()))
                .append(" ucs: " + getUncompressedSize())
                .append(" cs: " + getCompressedSize())
                .append(" fnl: " + getFileNameLength())
                .append(" efl: " + (
                        buffer.getShort(30) & 0xFFFF
                ))
                .append(" fcl: " + (
                        buffer.getShort(32) & 0xFFFF
                ))
                .append(" --")
                .append("\n");

        // Data -- hex dumps of the fixed header and of the trailing fields
        v.append(ByteBufferUtils.hexDump(buffer.array(), buffer.array().length, 32, false));
        // Both dumps cover the whole backing arrays.
        v.append(ByteBufferUtils.hexDump(trailingBuffer.array(), trailingBuffer.array().length, 32, false));

        return v.toString();
    }
}
