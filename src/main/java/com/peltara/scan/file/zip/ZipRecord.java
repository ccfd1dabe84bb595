package com.peltara.scan.file.zip;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Date;

import lombok.SneakyThrows;

/**
 * Base of parsed zip records: the raw little-endian bytes plus the absolute stream offset where
 * the record's signature was found.
 */
public abstract class ZipRecord {

    public final long getRecordOffset() {
        return recordOffset;
    }

    /**
     * -1 until a parser assigns the offset.
     */
    public long recordOffset = -1;

    /**
     * Reads up to sizeBytes bytes into a little endian buffer; bytes missing at the end of the stream stay zero.
     */
    @SneakyThrows
    public static ByteBuffer readLittleEndianBuffer(FilterInputStream input, int sizeBytes) {
        byte[] buffer = new byte[sizeBytes];
        int bytesRemaining = sizeBytes;
        int numRead;

        // Loops because a single read may return fewer bytes. Stops early at end of stream,
        // leaving the remaining bytes zero.
        while (bytesRemaining > 0
                && (numRead = input.read(buffer, sizeBytes - bytesRemaining, bytesRemaining)) >= 0) {
            bytesRemaining -= numRead;
        }

        ByteBuffer result = ByteBuffer.wrap(buffer);
        result.order(ByteOrder.LITTLE_ENDIAN);

        return result;
    }

    /**
     * Reads up to sizeBytes bytes into a little endian buffer; bytes missing at the end of the file stay zero.
     */
    public static ByteBuffer readLittleEndianBuffer(RandomAccessFile input, int sizeBytes) throws IOException {
        byte[] buffer = new byte[sizeBytes];
        int bytesRemaining = sizeBytes;
        int numRead;

        while (bytesRemaining > 0
                && (numRead = input.read(buffer, sizeBytes - bytesRemaining, bytesRemaining)) >= 0) {
            bytesRemaining -= numRead;
        }

        ByteBuffer result = ByteBuffer.wrap(buffer);
        result.order(ByteOrder.LITTLE_ENDIAN);

        return result;
    }

    public final int getSignature() {
        // The first four bytes read as a little-endian int.
        return buffer.getInt(0);
    }


    public ByteBuffer buffer;
    public ByteBuffer trailingBuffer;

    public static final Date unixSecondsToDate(long unixSeconds) {
        // Seconds scaled to the milliseconds that Date expects.
        return new Date(unixSeconds * 1000L);
    }

    /**
     * Converts an MS-DOS date and time value to a Date.
     */
    public static Date dosTimeToDate(long dosTime) {
        Calendar ret = Calendar.getInstance();

        ret.set(Calendar.YEAR, 1980 + (int) ((dosTime >> 25) & 0x7f));
        // DOS months run 1-12 while Calendar months start at 0.
        ret.set(Calendar.MONTH, ((int) ((dosTime >> 21) & 0xf)) - 1);
        ret.set(Calendar.DAY_OF_MONTH, (int) (dosTime >> 16) & 0x1f);
        ret.set(Calendar.HOUR_OF_DAY, (int) (dosTime >> 11) & 0x1f);
        ret.set(Calendar.MINUTE, (int) (dosTime >> 5) & 0x3f);
        // DOS stores seconds halved. A field of 29 yields 58, and 0x3e keeps the doubled value
        // even and at most 62.
        ret.set(Calendar.SECOND, (int) (dosTime << 1) & 0x3e);
        ret.set(Calendar.MILLISECOND, 0);

        return ret.getTime();
    }
}
