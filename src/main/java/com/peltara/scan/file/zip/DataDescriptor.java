package com.peltara.scan.file.zip;

import com.google.common.io.ByteStreams;
import com.google.common.io.CountingInputStream;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Data descriptor after an entry's data: an optional 4-byte signature, then CRC-32, compressed
 * size and uncompressed size, all little-endian, so 12 or 16 bytes.
 */
public final class DataDescriptor extends ZipRecord {
    public boolean hasSignature;
    public int crc32;
    public int compressedSize;
    public int uncompressedSize;

    /**
     * Read the values for a DataDescriptor header from the given InputStream
     * @param input the InputStream pointed at the start of a data descriptor
     * @param offset the location of the data descriptor
     * @throws IOException if the underlying stream throws one or ends inside the descriptor
     */
    public DataDescriptor(CountingInputStream input, long offset) throws IOException {
        this.recordOffset = offset;
        readFields(input);
    }

    public void readFields(CountingInputStream input) throws IOException {
        byte[] tmpBuf = new byte[4];
        ByteStreams.readFully(input, tmpBuf);

        int tmpCrc32 = ByteBuffer.wrap(tmpBuf).order(ByteOrder.LITTLE_ENDIAN).getInt();

        // The leading signature is optional. When the first word matches it, the CRC is the next
        // word.
        if (134695760 == tmpCrc32) { // has signature
            hasSignature = true;

            tmpBuf = new byte[4];
            ByteStreams.readFully(input, tmpBuf);

            crc32 = ByteBuffer.wrap(tmpBuf).order(ByteOrder.LITTLE_ENDIAN).getInt();
        } else {
            crc32 = tmpCrc32;
        }

        tmpBuf = new byte[4];
        ByteStreams.readFully(input, tmpBuf);

        // Sizes are kept as signed ints, so values of 2^31 and above read as negative.
        compressedSize = ByteBuffer.wrap(tmpBuf).order(ByteOrder.LITTLE_ENDIAN).getInt();

        tmpBuf = new byte[4];
        ByteStreams.readFully(input, tmpBuf);

        uncompressedSize = ByteBuffer.wrap(tmpBuf).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("-- Data Descriptor -- ");
        result.append("header: ");
        result.append(hasSignature);
        result.append(" CRC: 0x");
        result.append(Integer.toHexString(crc32));
        result.append(" cs: ");
        result.append(compressedSize);
        result.append(" ucs: ");
        result.append(uncompressedSize);
        result.append("\n");

        return result.toString();
    }
}
