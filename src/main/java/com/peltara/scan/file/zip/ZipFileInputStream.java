package com.peltara.scan.file.zip;

import com.google.common.io.CountingInputStream;
import com.peltara.utils.IOUtils;
import com.peltara.utils.SignatureMatcher;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.io.input.BoundedInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a zip archive front to back by scanning for record signatures, not by seeking to offsets.
 * Each local file header becomes one entry, and structural oddities are collected as anomalies
 * instead of ending the read where possible.
 */
public final class ZipFileInputStream extends ArchiveInputStream implements AnomalyReportingStream {

    public static final Logger logger = LoggerFactory.getLogger(ZipFileInputStream.class);

    public static final byte[] centralDirectorySignature = new byte[]{0x50, 0x4b, 0x01, 0x02};
    public static final byte[] localFileHeaderSignature = new byte[]{0x50, 0x4b, 0x03, 0x04};
    public static final byte[] endOfCentralDirectorySignature = new byte[]{0x50, 0x4b, 0x05, 0x06};
    public static final byte[] dataDescriptorSignature = new byte[]{0x50, 0x4b, 0x07, 0x08};


    /**
     * Magic value that marks an APK signing block.
     */
    public static final byte[] apkSigningBlockMagic = "APK Sig Block 42".getBytes();

    public static final byte[][] allSignatures = new byte[][]{
        centralDirectorySignature,
        localFileHeaderSignature,
        endOfCentralDirectorySignature,
        dataDescriptorSignature,
        apkSigningBlockMagic,
    };

    public static final int apkSigningBlockMagicLength = apkSigningBlockMagic.length;
    /**
     * Largest of the 4-byte record signatures and the 16-byte magic, so 16. readNextRecord uses it
     * to overlap successive 512-byte windows.
     */
    public static final int maxSignatureLength = Math.max(4, apkSigningBlockMagicLength);

    /**
     * Once set, getNextEntry returns null and read throws. It is set on close, when the central
     * directory is reached, and when no central directory is found.
     */
    public boolean closed = false;

    public final ArrayList<ZipAnomalyDetected> anomalies = new ArrayList<ZipAnomalyDetected>();

    /**
     * The exact position of the first local file header observed.
     */
    public long firstLocalHeaderOffset = -1;

    /**
     * The zip entries whose data is accessed by this stream in the order they appear.
     */
    public final ArrayList<EntryStream> localEntries = new ArrayList<>();

    /**
     * Names of the local file headers seen so far, used to detect duplicate entries.
     */
    public final HashSet entryNames = new HashSet<>();

    /**
     * The zip entries described by the CD file headers read prior to the end of central directory.
     */
    public final ArrayList<CentralDirectoryFileHeader> centralDirectoryHeaders = new ArrayList<>();

    /**
     * The offset of the end of central directory record
     */
    public long centralDirectoryOffset = -1;

    /**
     * The EoCD record that came at the end of the CD file headers in the central directory.
     */
    public EndOfCentralDirectory endOfCentralDirectory = null;

    /**
     * The offset at which the apk signing block magic was found
     */
    public long apkSigningBlockOffset = -1;


    /**
     * -1 when unlimited; isEntryTruncated tests for exactly -1.
     */
    public final long streamLimit;
    public final CountingInputStream countingStream;
    public final byte[] readBuffer;
    public final SignatureMatcher signatureMatcher;

    // current - will be non-null while we're in the process of collecting a zip entry
    public EntryStream currentEntry;

    /**
     * @param stream      the zip data; must support mark()
     * @param streamLimit the number of bytes that may be read from the stream, or a value <= 0 for no limit
     */
    public ZipFileInputStream(InputStream stream, long streamLimit) {
        // readNextRecord marks before each 512-byte look-ahead and resets to it, so the source
        // must support mark.
        if (!stream.markSupported()) {
            throw new IllegalArgumentException("ZipFileInputStream requires a markable stream.");
        }
        if (streamLimit > 0) {
            this.streamLimit = streamLimit;
            // The counter sits outermost, so record offsets are counted from the start of the
            // given stream and follow reset back to the mark.
            this.countingStream = new CountingInputStream(new BoundedInputStream(stream, streamLimit));
        } else {
            this.streamLimit = -1;
            this.countingStream = new CountingInputStream(stream);
        }
        // Shared by readNextRecord and skip; its size matches the 512-byte scan window.
        this.readBuffer = new byte[512];
        this.signatureMatcher = new SignatureMatcher(new ArrayList<byte[]>(Arrays.asList(allSignatures)));
    }

    public static Logger getLogger() {
        return logger;
    }

    @Override
    public final List<ZipAnomalyDetected> getAnomalies() {
        // Returns the live list, so callers see anomalies added after this call.
        return anomalies;
    }

    public final void addAnomaly(ZipAnomalyDetected anomaly) {
        anomalies.add(anomaly);
    }

    public final CountingInputStream getCountingStream() {
        return countingStream;
    }

    public final SignatureMatcher getSignatureMatcher() {
        return signatureMatcher;
    }

    /**
     * Closes the current zip entry data stream, which reads past any unread bytes of the entry, and then the
     * underlying stream.
     */
    @Override
    public final void close() throws IOException {
        closed = true;
        if (currentEntry != null) {
            // Closing the entry reads through its remaining data before the underlying stream is
            // closed.
            IOUtils.closeQuietly(currentEntry);
            currentEntry = null;
        }
        countingStream.close();
    }

    /**
     * Search for zip record signatures in the stream,
     * tracking offsets relative to the start of the zip
     */
    public final ZipRecord readNextRecord()
            throws IOException {
        // Scans in 512-byte windows. Each window is marked, read, searched, then rewound either to
        // a found signature or to just before the window end.
        boolean eof = false;

        while (!eof) {
            //Mark 512 bytes
            countingStream.mark(512);

            int numRead = 0;

            //Read forward 512 bytes at a time until a signature is found
            while (numRead < 512 && !eof) {
                int n = countingStream.read(readBuffer, numRead, 512 - numRead);
                numRead += Math.max(n, 0);
                if (n < 0) {
                    eof = true;
                }
            }

            //Check if a signature has been found
            SignatureMatcher.SignatureMatch match = signatureMatcher.match(readBuffer, 0, numRead);
            if (match != null) {
                // Back up to current position and skip accrued offset
                countingStream.reset();
                countingStream.skip(match.offset);
                byte[] recordSignature = match.signature.getBytes();

                if (Arrays.equals(recordSignature, centralDirectorySignature)) {
                    try {
                        return new CentralDirectoryFileHeader(countingStream, countingStream.getCount(), this.streamLimit);
                    } catch (com.peltara.scan.file.zip.ZipAnomalyDetected e) {
                        // A header that fails to parse is recorded and scanning resumes wherever
                        // the parser stopped.
                        addAnomaly(e);
                        if (countingStream.available() > 0) {
                            eof = false;
                        }
                    }
                } else if (Arrays.equals(recordSignature, localFileHeaderSignature)) {
                    try {
                        return new LocalFileHeader(countingStream, countingStream.getCount());
                    } catch (ZipAnomalyDetected e) {
                        addAnomaly(e);
                        // keep searching while data remains
                        if (countingStream.available() > 0) {
                            eof = false;
                        }
                    }

                } else if (Arrays.equals(recordSignature, endOfCentralDirectorySignature)) {
                    // Kept for the gap and trailing-data checks made when the central directory
                    // ends.
                    centralDirectoryOffset = countingStream.getCount();
                    return new EndOfCentralDirectory(countingStream, centralDirectoryOffset);
                } else if (Arrays.equals(recordSignature, dataDescriptorSignature)) {
                    return new DataDescriptor(countingStream, countingStream.getCount());
                } else if (Arrays.equals(recordSignature, apkSigningBlockMagic)) {

                    //Not an anomaly; a repeated signing block magic is only logged.
                    if (apkSigningBlockOffset > 0) {
                        logger.warn(String.format("Found unexpected duplicate ApkSigningBlock " +
                            "header at offset %d", apkSigningBlockOffset));
                    }
                    apkSigningBlockOffset = countingStream.getCount();
                    // Step past the magic so the next window does not match the same bytes again.
                    countingStream.skip(apkSigningBlockMagicLength);
                    // The magic may lie in the final window; keep scanning instead of ending on
                    // EOF.
                    eof = false;
                }
                // continue searching from the current position
                continue;
            }

            //If we haven't hit EOF yet, then we need to reset forward again in order for the next
            //mark() to work correctly.
            //Back up by more than the longest signature so that a signature crossing the end of the
            //buffer is found in the next pass.
            if (!eof) {
                countingStream.reset();
                // With a full 512-byte window and a 16-byte maximum, this leaves the stream 495
                // bytes past the mark, so the next window overlaps the last 17 bytes.
                countingStream.skip(numRead - maxSignatureLength - 1);
            }
        }
        // Reached only when a window that hit EOF holds no signature.
        return null; //EOF
    }

    /**
     * Whether the sizes given by the local file header describe a plausible entry end within the stream.
     */
    public final boolean isEntryTruncated(LocalFileHeader lfh) {
        // An empty directory counts as plausible without a size check.
        if (lfh.isDirectory() && lfh.getUncompressedSize() == 0) {
            return true;
        }

        long potentialEndOffset = 0;
        if (lfh.getCompressionMethod() == 0) {
            // Data end = record offset + 30 fixed header bytes + name length + extra field length
            // (unsigned 16-bit at byte 28) + entry size. Example: offset 0, name 10, extra 0,
            // stored size 100 gives 140.
            potentialEndOffset = lfh.getRecordOffset() + 30L +
                  lfh.getNameLength() + (lfh.buffer.getShort(28) & 0xffff);
            potentialEndOffset += lfh.getUncompressedSize();
        } else {
            // Same as above, but uses the compressed size for every method other than stored.
            potentialEndOffset = lfh.getRecordOffset() + 30L +
                  lfh.getNameLength() + (lfh.buffer.getShort(28) & 0xffff);
            potentialEndOffset += lfh.getCompressedSize();
        }

        // the entry data has to end after the header, file name and extra field
        if (potentialEndOffset <= lfh.getRecordOffset() + 30L +
              lfh.getNameLength() + (lfh.buffer.getShort(28) & 0xffff)) {
            return false;
        }

        if (streamLimit != -1) {
            // the entry data has to leave room for at least a CD file header and the EoCD record
            boolean reachesHeaders = potentialEndOffset >= (streamLimit - 46L - 22L);
            return !reachesHeaders;
        }

        return true;
    }


    /**
     * Reads the next local file header and returns its entry. The entry data can then be read from this
     * stream. Returns <code>null</code> once the central directory has been read.
     *
     * @return the next ZipArchiveEntry (or null if none)
     */
    @Override
    @SneakyThrows
    public final ArchiveEntry getNextEntry() {
        if (closed) {
            return null;
        }

        //if there is an open stream, make sure its closed
        if (currentEntry != null) {
            // Drains the previous entry's unread data so the scan resumes after it. currentEntry
            // stays set, so a data descriptor found next is applied to that entry.
            currentEntry.close();
        }

        //keep reading records - process data descriptors, local file headers and end of central directory
        while (true) {
            final ZipRecord record = readNextRecord();

            if (record == null) {
                // Later calls return null. The anomaly escapes as a checked exception through
                // @SneakyThrows.
                closed = true;
                ZipAnomalyDetected anomaly = new ZipAnomalyDetected(15, "Missing central directory", 0, -1L);
                addAnomaly(anomaly);
                throw anomaly;
            } else if (record instanceof LocalFileHeader) {

                LocalFileHeader lfh = (LocalFileHeader) record;

                final EntryStream newEntry = new EntryStream(lfh, this);

                if (currentEntry != null) {
                    IOUtils.closeQuietly(currentEntry);
                }
                // Duplicates are still listed, so the count check at the EoCD compares every local
                // header seen.
                localEntries.add(newEntry);

                // a file name seen before is reported as an anomaly
                if (!entryNames.add(lfh.getName())) {

                    String reason = String.format("Archive contains more than one entry for file: %s", lfh.getName());

                    ZipAnomalyDetected oneEntryPerFileAnomaly = new ZipAnomalyDetected(
                        13, reason, 67324752,
                        lfh.getRecordOffset());
                    addAnomaly(oneEntryPerFileAnomaly);
                }
                currentEntry = newEntry;

                if (firstLocalHeaderOffset == -1) {
                    // Set only once. It is both the prefix-size check and the base for offsets
                    // stored in the EoCD.
                    firstLocalHeaderOffset = lfh.getRecordOffset();
                }

                return newEntry.zipEntry; // done

            } else if (record instanceof CentralDirectoryFileHeader) {
                // no entries follow the central directory
                currentEntry = null;
                // From here every remaining record is consumed in this loop; no further entries
                // are returned.
                closed = true;
                /*
                 * If the current record is a CD header, record it in a list and continue reading. Expect
                 * an End of Central Directory record later on.
                 */
                for(CentralDirectoryFileHeader hdr = (CentralDirectoryFileHeader) record; hdr != null; ) {
                    if (centralDirectoryHeaders.isEmpty() || centralDirectoryHeaders.get(centralDirectoryHeaders.size() - 1) != hdr) {
                        centralDirectoryHeaders.add(hdr);
                    }

                    // Only an EoCD record leaves this loop without throwing. Any other non-CD
                    // record is recorded and reading continues.
                    final ZipRecord cdEntry = readNextRecord();
                    if (cdEntry == null) {
                        ZipAnomalyDetected anomaly = new ZipAnomalyDetected(
                            15, "Missing end of central directory", 33639248, -1L);
                        addAnomaly(anomaly);
                        throw anomaly;
                    } else if (cdEntry instanceof EndOfCentralDirectory) {
                        // at this point, we have finished reading the CD file headers and found the EoCD
                        // matching record. It's time to sanity check.
                        endOfCentralDirectory = (EndOfCentralDirectory) cdEntry;

                        // the entry counts of the EoCD, the CD file headers and the local file headers should agree
                        ZipAnomalyDetected anomaly;
                        if (endOfCentralDirectory.getEntryCount() != centralDirectoryHeaders.size()) {

                            anomaly = new ZipAnomalyDetected(
                                    12,
                                    String.format("EOCD entries=%d CD file headers=%d",
                                            endOfCentralDirectory.getEntryCount(),
                                            centralDirectoryHeaders.size()),
                                    101010256,
                                    endOfCentralDirectory.getRecordOffset()
                            );

                            addAnomaly(anomaly);
                        }

                        if (centralDirectoryHeaders.size() != localEntries.size()) {
                            anomaly = new ZipAnomalyDetected(
                                    12,
                                    String.format("CD file headers=%d Local file headers=%d",
                                            centralDirectoryHeaders.size(),
                                            localEntries.size()),
                                    101010256,
                                    endOfCentralDirectory.getRecordOffset()
                            );

                            addAnomaly(anomaly);
                        }

                        // A value of -1 here means no local header was seen at all, and it also
                        // fails this test.
                        if (firstLocalHeaderOffset != 0) {
                            // There are unexpected bytes in the stream before the first local file header.
                            // This is handled as an anomaly rather than a hard failure because the scanner will just
                            // pickup the expected LFHs.
                            anomaly = new ZipAnomalyDetected(
                                    19,
                                    "Found unexpected " + firstLocalHeaderOffset + " bytes before the first LFH",
                                    0,
                                    0L
                            );

                            addAnomaly(anomaly);
                        }

                        // the EoCD record should directly follow the central directory it describes; the EoCD
                        // offsets are taken relative to the first local file header.
                        // NOTE: this is a heuristic because ZIP extensions are implemented using bytes between the
                        //       last datablock and the CD record.
                        long unexpectedGap = centralDirectoryOffset -
                                (firstLocalHeaderOffset + (long)endOfCentralDirectory.getCentralDirectoryOffset()
                                        + endOfCentralDirectory.getCentralDirectorySize());
                        if (unexpectedGap != 0) {
                            anomaly = new ZipAnomalyDetected(
                                    17,
                                    "Found unexpected " + unexpectedGap + " bytes between CD and EoCD",
                                    0,
                                    (long) endOfCentralDirectory.getCentralDirectoryOffset()
                                            + endOfCentralDirectory.getCentralDirectorySize());
                            addAnomaly(anomaly);
                        }

                        // only the EoCD comment should follow the EoCD record
                        long unexpectedDataAfterCd = countingStream.available() - (endOfCentralDirectory.buffer.getShort(20) & 0xffff);

                        if (unexpectedDataAfterCd != 0) {
                            anomaly = new ZipAnomalyDetected(18,
                                    "Found unexpected " + unexpectedDataAfterCd + " bytes after EoCD record",
                                    0,
                                    centralDirectoryOffset + ((endOfCentralDirectory.buffer.getShort(20) & 0xffff) + 22));

                            addAnomaly(anomaly);
                        }

                        return null;
                    } else if (cdEntry instanceof CentralDirectoryFileHeader) {
                        hdr = (CentralDirectoryFileHeader) cdEntry;   // keep reading

                    } else {
                        ZipAnomalyDetected unexpectedZipRecordInCDAnomaly = new ZipAnomalyDetected(
                                14,
                                String.format("Found unexpected zip record in central directory:\n%s", cdEntry.toString()),
                                cdEntry.getSignature(),
                                cdEntry.getRecordOffset()
                        );
                        addAnomaly(unexpectedZipRecordInCDAnomaly);
                    }
                }

            } else if (record instanceof DataDescriptor) {  // terminating a deflated entry with CRC and size info

                final DataDescriptor dataDescriptor = (DataDescriptor) record;
                // A descriptor with no open entry is recorded and skipped, and scanning goes on.
                if (currentEntry == null) {
                    ZipAnomalyDetected unexpectedDataDescriptorAnomaly = new ZipAnomalyDetected(
                            14,
                            "Found data descriptor with no preceding local file header",
                            134695760,
                            dataDescriptor.getRecordOffset()
                    );
                    addAnomaly(unexpectedDataDescriptorAnomaly);
                    continue;
                }
                try {
                    // A rejected descriptor is recorded; the loop keeps scanning for the next
                    // local header.
                    currentEntry.applyDataDescriptor(dataDescriptor);
                } catch (ZipAnomalyDetected e) {
                    addAnomaly(e);
                }
            } else if (record instanceof EndOfCentralDirectory) {
                // An EoCD before any CD header is recorded and scanning continues.
                ZipAnomalyDetected unexpectedEndOfCentralDirectoryAnomaly = new ZipAnomalyDetected(
                        14,
                        "",
                        101010256,
                        record.getRecordOffset()
                );
                addAnomaly(unexpectedEndOfCentralDirectoryAnomaly);
            }
        }
    }

    @Override
    public final void mark(int readLimit) {
        // mark, markSupported and reset act on the current entry's data, not on the archive
        // stream.
        if (currentEntry == null) {
            throw new IllegalStateException("Called mark on a ZipFileInputStream that does not have an open zip entry");
        }
        currentEntry.stream.mark(readLimit);
    }

    @Override
    public final boolean markSupported() {
        if (currentEntry == null) {
            throw new IllegalStateException("Called markSupported on a ZipFileInputStream that does not have an open zip entry");
        }
        return currentEntry.stream.markSupported();
    }

    /**
     * Reads from the data of the current entry.
     */
    @Override
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        if (closed) {
            throw new IOException("Attempt to read from closed stream.");
        }
        EntryStream entry = currentEntry;
        if (entry == null) {
            throw new IOException("Attempt to read from a stream with no current entry.");
        }
        int numRead = -1;
        try {
            // A closed entry, or a directory without a data stream, reads as end of data.
            if (!entry.closed) {
                InputStream entryStream = entry.stream;
                if (entryStream != null) {
                    numRead = entryStream.read(buffer, offset, length);
                }
            }
            return numRead;
        } catch (ZipAnomalyDetected e) {
            // An anomaly inside entry data ends that entry: it is drained and closed, and the
            // caller sees -1.
            addAnomaly(e);
            IOUtils.closeQuietly(currentEntry);
            return -1;
        }
    }

    @Override
    public final void reset() throws IOException {
        if (currentEntry == null) {
            throw new IllegalStateException("Called reset on a ZipFileInputStream that does not have an open zip entry");
        }
        currentEntry.stream.reset();
    }

    /**
     * Skips data of the current entry by reading it in chunks of up to 512 bytes.
     */
    @Override
    public final long skip(long count) throws IOException {
        // A count of zero or less reads nothing and returns 0. Example: skip(1300) reads 512, 512,
        // then 276, stopping early at the end of the entry.
        int chunkSize = (int) Math.min(512L, count);
        long skipped = 0L;
        while (skipped < count) {
            int numRead = read(readBuffer, 0, chunkSize);
            if (numRead < 0) {
                break;
            }
            skipped += (long) numRead;
            chunkSize = (int) Math.min(512L, count - skipped);
        }
        return skipped;
    }


    /**
     *  The ZipEntry data stream
     */
    public final class EntryStream implements Closeable {
        public final ZipArchiveEntry zipEntry;
        public final LocalFileHeader entry;
        public InputStream stream;
        public DataDescriptor dataDescriptor = null;
        public boolean closed = false;


        public final void applyDataDescriptor(DataDescriptor dd) throws ZipAnomalyDetected {
            // only one data descriptor, and only for an entry that announces one
            if (dataDescriptor != null || !entry.hasDataDescriptor()) {
                throw new ZipAnomalyDetected(14,
                        "", 134695760, dd.getRecordOffset());
            }


            dataDescriptor = dd;

            // A negative descriptor size leaves the entry's size unchanged.
            if (dd.compressedSize >= 0) {
                long size = dd.compressedSize;
                zipEntry.setCompressedSize(size);
            }
            if (dd.uncompressedSize >= 0) {
                long size = dd.uncompressedSize;
                zipEntry.setSize(size);
            }
        }

        /**
         * Closes the stream.
         */
        @Override
        public final void close() throws IOException {
            // ensure that reads will return -1
            closed = true;

            if (stream != null) {
                try {
                    // for unbounded streams, the compressed size is initially unknown - therefore the only way
                    // to consume all the data is to read till the end of data condition is observed
                    IOUtils.readFully(stream);

                    // disassociate the stream from the underlying input stream and prevent
                    // IOUtils.closeQuietly from pulling the rug from under us.
                    if (stream instanceof BoundedInputStream) {
                        ((BoundedInputStream) stream).setPropagateClose(false);
                    }
                    IOUtils.closeQuietly(stream);
                } catch (ZipAnomalyDetected e) {
                    addAnomaly(e);
                }
            }
            // Nulling the stream makes a second close a no-op.
            stream = null;
        }

        public EntryStream(LocalFileHeader entry, ZipFileInputStream archiveStream) {
            this.entry = entry;

            // Encrypted entries are recorded, but their data is still opened and read.
            if (entry.isEncrypted()) {
                addAnomaly(new ZipAnomalyDetected(entry.getRecordOffset()));
            }

            InputStream entryStream;
            if (entry.getCompressionMethod() == 0) {
                if (!entry.isDirectory() || entry.getUncompressedSize() != 0) {
                    // Stored data with plausible, positive sizes is bounded to exactly the
                    // uncompressed size. Otherwise its end is found by the unbounded stream.
                    if (isEntryTruncated(entry) && entry.getUncompressedSize() > 0) {
                        entryStream = new BoundedInputStream(archiveStream.getCountingStream(), entry.getUncompressedSize());
                    } else {
                        entryStream = new UnboundedStoredEntryInputStream(archiveStream);
                    }
                } else {
                    // An empty directory has no data stream; reads return -1.
                    entryStream = null;
                }

            } else {
                if (entry.getCompressionMethod() != 8) {
                    //unknown compression method, but go ahead and try to inflate it anyway.
                    ZipFileInputStream.getLogger().warn(String.format("Unknown compression method: %d. Treating as DEFLATE", entry.getCompressionMethod()));
                }
                //Any method other than stored is inflated.
                entryStream = new DeflatedEntryInputStream(archiveStream, entry);
            }
            stream = entryStream;

            // The duplicate check in getNextEntry compares the raw header name, not this
            // normalized form.
            zipEntry = new ZipArchiveEntry(Normalizer.normalize(entry.getName(), Normalizer.Form.NFC));

            final Date entryTimeDate = ZipRecord.dosTimeToDate(entry.getTimeAndCrc());
            zipEntry.setTime(entryTimeDate.getTime());

            // Header sizes are copied only without a data descriptor and when they are plausible.
            // Descriptor entries get sizes in applyDataDescriptor.
            if (!entry.hasDataDescriptor() && isEntryTruncated(entry)) {
                zipEntry.setCompressedSize(entry.getCompressedSize());
                zipEntry.setSize(entry.getUncompressedSize());
            } else if (!entry.hasDataDescriptor()) {
                String reason = String.format("Local file header for %s has invalid entry size: %d",
                        entry.getName(), entry.getCompressedSize());
                ZipAnomalyDetected illegalFileNameAnomaly = new ZipAnomalyDetected(
                        6, reason,
                        67324752, entry.getRecordOffset());
                addAnomaly(illegalFileNameAnomaly);
            }
            // A negative method value leaves the entry's method unset.
            if (entry.getCompressionMethod() >= 0) {
                zipEntry.setMethod(entry.getCompressionMethod());
            }
        }

    }
}
