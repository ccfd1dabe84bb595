/*
 * Parses a zip local file header from a stream or from a random-access file, putting the 30 fixed
 * bytes into buffer and the name plus extra field into trailingBuffer; every getter reads fixed
 * offsets of buffer. The stream path throws ZipAnomalyDetected on an overlong name before it reads
 * the trailing bytes, while the file path takes its offset from the file pointer and checks
 * nothing.
 */
package com.peltara.scan.file.zip;

import com.google.common.io.CountingInputStream;
import com.peltara.utils.ByteBufferUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;

/**
 * A Local File Header takes a fixed 30 byte form, followed by the file name
 * and the extra field.
 */
public final class LocalFileHeader extends ZipRecord {
    public LocalFileHeader(final CountingInputStream stream, final long offset) throws ZipAnomalyDetected {
        recordOffset = offset;
        readFromStream(stream);
    }

    /**
     * The caller must seek to the header first, because readFromFile takes recordOffset from the
     * current file pointer.
     */
    public LocalFileHeader(final RandomAccessFile file) throws IOException {
        readFromFile(file);
    }

    public void readFromStream(final CountingInputStream stream) throws ZipAnomalyDetected {
        buffer = readLittleEndianBuffer(stream, 30);

        // Checked before the trailing buffer is sized from this length; the anomaly offset is
        // recordOffset + 26, where the name-length field sits.
        if (getNameLength() > 4096) { // somewhat arbitrary limit
            throw new ZipAnomalyDetected(6,
                                         String.format("Invalid filename length: %d", getNameLength()),
                                         67324752,
                                         recordOffset + 26);
        }

        if (getCompressedSize() < 0) {
            throw new ZipAnomalyDetected(6,
                                         String.format("Invalid compressed size: %d", getCompressedSize()),
                                         67324752,
                                         recordOffset + 18);
        }

        if (getUncompressedSize() < 0) {
            throw new ZipAnomalyDetected(6,
                                         String.format("Invalid uncompressed size: %d", getUncompressedSize()),
                                         67324752,
                                         recordOffset + 22);
        }

        // Sized as the name length plus the unsigned extra-field length at offset 28, so a name
        // length of 8 and an extra length of 28 reads 36 bytes.
        trailingBuffer = readLittleEndianBuffer(stream, getNameLength()
                                                + (buffer.getShort(28) & 0xFFFF));
    }

    public void readFromFile(final RandomAccessFile stream) throws IOException {
        recordOffset = stream.getFilePointer();
        buffer = readLittleEndianBuffer(stream, 30);

        trailingBuffer = readLittleEndianBuffer(stream, getNameLength()
                                                + (buffer.getShort(28) & 0xFFFF));
    }

    public boolean hasDataDescriptor() {
        final short flags = buffer.getShort(6);
        return ((flags & 0x8) != 0);
    }

    public boolean isEncrypted() {
        final short flags = buffer.getShort(6);
        return ((flags & 0x1) != 0);
    }

    public short getCompressionMethod() {
        return buffer.getShort(8);
    }

    /**
     * Decodes the first getNameLength() bytes of trailingBuffer's backing array as UTF-8, so it
     * relies on that array starting with the name.
     */
    public String getName() {
        try {
            return new String(trailingBuffer.array(), 0, getNameLength(), "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            throw new UnsupportedOperationException("UTF-8 is not a recognized encoding");
        }
    }

    public int getNameLength() {
        return buffer.getShort(26) & 0x0000FFFF;
    }

    /**
     * Returns the 8 bytes at offsets 10 to 17 as one long in the buffer's byte order, covering the
     * time, date and CRC fields together.
     */
    public long getTimeAndCrc() {
        return buffer.getLong(10);
    }

    public long getUncompressedSize() {
        return (long) buffer.getInt(22) & 0x00000000FFFFFFFFL;
    }

    /**
     * Masks the signed int to its unsigned 32-bit value, so a stored 0xFFFFFFFF gives 4294967295
     * rather than -1.
     */
    public long getCompressedSize() {
        return (long) buffer.getInt(18) & 0x00000000FFFFFFFFL;
    }

    /**
     * Entries whose name ends with a slash are directories.
     */
    public boolean isDirectory() {
        return getName().endsWith("/");
    }

    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder();
        buf.append("-- LocalFileHeader -- ");
        buf.append("name: ");
        buf.append(getName());
        buf.append(" hdr: 0x" + Integer.toHexString(getSignature()));
        buf.append(" gpf: 0x" + Integer.toHexString(buffer.getShort(6)));
        buf.append(" cm: ");
        buf.append(getCompressionMethod());
        buf.append(" crc32: " + Integer.toHexString(buffer.getInt(14)));
        buf.append(" ucs: " + getUncompressedSize());
        buf.append(" cs: " + getCompressedSize());
        buf.append(" fnl: " + getNameLength());
        buf.append(" efl: " + (buffer.getShort(28) & 0xFFFF));
        buf.append(" data offset: ");
        // Data starts after the 30 fixed bytes, the name and the extra field; a header at offset
        // 100 with a 10-byte name and no extra field gives 140.
        buf.append(recordOffset + 30 + getNameLength() + (buffer.getShort(28) & 0xFFFF));
        buf.append("\n");
        buf.append(ByteBufferUtils.hexDump(buffer.array(), buffer.capacity(), 32, false));
        buf.append(ByteBufferUtils.hexDump(trailingBuffer.array(), trailingBuffer.array().length, 32, false));

        return buf.toString();
    }
}
