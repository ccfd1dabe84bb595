package com.peltara.scan.file.zip;

import com.peltara.utils.IOUtils;
import com.peltara.utils.SignatureMatcher;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the entries of a ZIP file through its central directory, recording the anomalies found
 * on the way.
 */
public class RandomAccessZipFile implements Closeable, AnomalyReportingStream {
    public static final Logger logger = LoggerFactory.getLogger(RandomAccessZipFile.class);
    public EndOfCentralDirectory endOfCentralDirectory;
    public BufferedInputStream entryStream = null;
    public final RandomAccessFile file;
    /**
     * Bytes before the first local file header. Every offset read from the directory is shifted by
     * this amount.
     */
    public long prefixLength;
    public long nextEntryOffset;
    public long endOfCentralDirectoryOffset;
    public int entryIndex;
    public Inflater inflater;

    /**
     * Locates the central directory from the End of Central Directory Segment
     *
     * @throws IOException problem to locate directory segment
     */
    @SneakyThrows
    public final void locateDirectory() {
        RandomAccessFile file = this.file;
        file.length();

        // Scan forward for the first local file header; any bytes before it are prefix data.
        byte buf[] = new byte[512];
        boolean eof = false;
        boolean found = false;
        byte[] lfhSigMatch = new byte[]{
                (byte) 0x50, (byte) 0x4B, (byte) 0x03, (byte) 0x04
        };

        // Matcher for the local file header signature
        SignatureMatcher sigMatcher = new SignatureMatcher(new ArrayList<byte[]>(Arrays.asList(
                lfhSigMatch
        )));

        int total = 0;
        while (!eof) {
            // Fill the buffer, then execute the scan algorithm
            int off = 0;
            // A read may return fewer bytes than asked for, so the loop fills the buffer fully
            // unless EOF is reached.
            while (off < buf.length && !eof) {
                int r = file.read(buf, off, buf.length - off);
                if (r < 0) {
                    // EOF reached.
                    eof = true;
                } else {
                    off += r;
                }
            }

            // Update the main offset
            total += off;

            SignatureMatcher.SignatureMatch lfhHeaderScan = sigMatcher.find(buf, 0, off);
            if (lfhHeaderScan != null) {
                // For example, a buffer read from position 509 with a match at 10 gives 1021 - 512
                // + 10 = 519.
                prefixLength = total - off + lfhHeaderScan.offset;
                found = true;
                break;
            }

            // If the input stream is exhausted, get out.
            if (eof) {
                break;
            }

            // Back up a few bytes for a match that straddles two reads
            total -= 3;
            file.seek(total);
        }

        if (!found) {
            throw new IOException("No local file header signature found.");
        }

        // The EoCD record is found by scanning back from the end of the file, since the length of
        // the trailing comment (at most 65535 bytes) is not known.
        long fileLength = file.length();
        long lowerBound;
        if (fileLength > 65557L) {
            // 65557 is the 65535-byte maximum comment plus the 22-byte record.
            lowerBound = fileLength - 65557L;
        } else {
            lowerBound = 0;
        }

        // Scan backwards one byte at a time for the signature.
        for (long at = fileLength - EndOfCentralDirectory.SIZE; at >= lowerBound; --at) {
            file.seek(at);
            // readInt is big-endian, so the bytes are reversed to compare the little-endian field.
            if (Integer.reverseBytes(file.readInt()) == 101010256) {
                endOfCentralDirectoryOffset = at;
                file.seek(endOfCentralDirectoryOffset);
                // The constructor reads from the file pointer, hence the seek just before it.
                endOfCentralDirectory = new EndOfCentralDirectory(file);

                // This holds the raw directory offset for now; the prefix is added just before
                // returning.
                nextEntryOffset = endOfCentralDirectory.getCentralDirectoryOffset();

                // Data before the first local file header
                if (prefixLength != 0) {
                    addAnomaly(new ZipAnomalyDetected(19, "Found unexpected " + prefixLength + " bytes before the first LFH", 0, 0L));
                }

                // Check if there's unexpected stuff found between the central directory and the EoCD record
                long gap = endOfCentralDirectoryOffset - (prefixLength + nextEntryOffset + endOfCentralDirectory.getCentralDirectorySize());

                if (gap != 0) {
                    addAnomaly(new ZipAnomalyDetected(17, "Found unexpected " + gap + " bytes between CD and EoCD", 0, nextEntryOffset + endOfCentralDirectory.getCentralDirectorySize()));
                }

                // Check if there is unexpected stuff found at the end of the EoCD record and its comment
                long len = this.file.length() - (endOfCentralDirectoryOffset + (EndOfCentralDirectory.SIZE + (endOfCentralDirectory.buffer.getShort(20) & 0xFFFF)));
                if (len != 0) {
                    addAnomaly(new ZipAnomalyDetected(18, "Found unexpected " + len + " bytes after EoCD record", 0, endOfCentralDirectoryOffset + (EndOfCentralDirectory.SIZE + (endOfCentralDirectory.buffer.getShort(20) & 0xFFFF))));
                }

                // Buffered stream over the central directory
                entryStream = new BufferedInputStream(
                        new SegmentInputStream(
                                file, prefixLength + endOfCentralDirectory.getCentralDirectoryOffset(),
                                endOfCentralDirectory.getCentralDirectorySize()
                        ), Math.min((int) endOfCentralDirectory.getCentralDirectorySize(), 65536)
                );

                // Entry offsets are counted from the first local file header
                entryIndex = 0;
                // From here on, nextEntryOffset is the absolute file position of the next
                // directory record.
                nextEntryOffset += prefixLength;
                return;
            }
        }

        throw new IOException("No end of central directory signature found.");
    }

    @Override
    public void close() {
        if (inflater != null) {
            // end() frees the inflater's native memory, which is not released otherwise.
            inflater.end();
            inflater = null;
        }

        IOUtils.closeQuietly(file);
    }

    /**
     * Returns the next entry in the ZIP file.
     *
     * @return the next entry or <code>null</code> if there is none.
     */
    public RAZipEntry getNextEntry() throws IOException {
        // Release the inflater of the previous entry
        if (inflater != null) {
            inflater.end();
            inflater = null;
        }

        // Make sure that we have a central directory parsed already
        if (endOfCentralDirectory == null) {
            // The directory is located on first use. Its IOException escapes from it through
            // SneakyThrows.
            locateDirectory();
        }

        // Return early if there are no entries left
        if (entryIndex >= endOfCentralDirectory.getEntryCount()) {
            return null;
        }

        // Read the next central directory file header
        final CentralDirectoryFileHeader centralDirectoryFileHeader = new CentralDirectoryFileHeader(entryStream, nextEntryOffset, -1L);
        // The offset advances by the 46 fixed bytes plus the trailing length, for example 46 + 34
        // = 80.
        nextEntryOffset += centralDirectoryFileHeader.buffer.array().length + centralDirectoryFileHeader.trailingBuffer.array().length;

        // All done
        entryIndex += 1;
        return new RAZipEntry(centralDirectoryFileHeader);
    }

    /**
     * Create a zip file instance based on the zip file's data.
     *
     * @param file file to interface to
     */
    public RandomAccessZipFile(File file) throws FileNotFoundException {
        this(new RandomAccessFile(file, "r"));
    }

    /**
     * Main entrypoint for ZIP file access
     * @param file the opened ZIP file
     */
    public RandomAccessZipFile(RandomAccessFile file) {
        this.file = file;
    }

    /**
     * The anomalies that were found while parsing the zip data stream
     */
    public final ArrayList<ZipAnomalyDetected> anomalies = new ArrayList<ZipAnomalyDetected>();


    public void addAnomaly(ZipAnomalyDetected anomaly) {
        // Every anomaly is both logged as a warning and kept.
        logger.warn(anomaly.getMessage());
        anomalies.add(anomaly);
    }

    @Override
    public ArrayList<ZipAnomalyDetected> getAnomalies() {
        return anomalies;
    }

    /**
     * @return the end of central directory record, located on first use
     */
    public EndOfCentralDirectory getEndOfCentralDirectory() {
        if (endOfCentralDirectory == null) {
            locateDirectory();
        }

        return endOfCentralDirectory;
    }

    /**
     * An entry of the central directory.
     */
    public class RAZipEntry {
        public final CentralDirectoryFileHeader header;
        public final String name;
        public final long size;
        public final long dosTime;

        public Date modifiedDate = null;

        public RAZipEntry(CentralDirectoryFileHeader fileEntry) {
            this.header = fileEntry;
            this.name = fileEntry.getFileName();
            this.size = fileEntry.getUncompressedSize();
            this.dosTime = fileEntry.getDosDateTime();

            // An extended timestamp extra field with a modified time overrides the DOS time
            final Iterator<ExtraField> fields = fileEntry.getExtraFields();
            while (fields.hasNext()) {
                ExtraField ef = fields.next();
                if (ef instanceof ExtendedTimestampField) {
                    ExtendedTimestampField ext = (ExtendedTimestampField) ef;
                    if (ext.hasModifiedTime()) {
                        this.modifiedDate = ext.getModifiedTime();
                    }
                }
            }
        }

        public CentralDirectoryFileHeader getCentralDirectoryFileHeader() {
            return header;
        }

        public Date getLastModifiedDate() {
            if (modifiedDate != null) {
                return modifiedDate;
            }

            // Without an extended modified time, the DOS fields are used.
            return ZipRecord.dosTimeToDate(dosTime);
        }

        public String getName() {
            // NFC makes composed and decomposed forms of a name compare equal. The stored name
            // stays as read.
            return Normalizer.normalize(name, Normalizer.Form.NFC);
        }

        public long getSize() {
            return size;
        }

        public boolean isDirectory() {
            return name.substring(name.length() - 1).equals("/");
        }

        @Override
        public String toString() {
            return name + " " + size + " " + getLastModifiedDate();
        }

        @SneakyThrows
        public InputStream getInputStream() throws IOException {

            // Compute the local header size (the header packaged in front of the content)
            int lhSize;

            // The local header offset is relative to the first local file header, so the prefix is
            // added.
            file.seek(header.getLocalHeaderOffset() + prefixLength);

            // Always read the local file header
            LocalFileHeader lfh = new LocalFileHeader(file);
            // The full local header length, used below to seek back to the start of the entry
            // data.
            lhSize = lfh.buffer.limit() + lfh.trailingBuffer.limit();

            // Issue any warnings
            if (header.getCompressionMethod() != lfh.getCompressionMethod()) {
                // Mismatches between the directory and local headers are recorded, but reading
                // continues.
                addAnomaly(new ZipAnomalyDetected(8, "Compression C:" + header.getCompressionMethod() + " L:" + lfh.getCompressionMethod(), 67324752, file.getFilePointer()));
            }

            // Bit 0 of the general-purpose flags marks an encrypted entry.
            if (((header.buffer.getShort(8) & 1) != 0) != lfh.isEncrypted()) {
                addAnomaly(new ZipAnomalyDetected(9, "Encrypted C:" + ((header.buffer.getShort(8) & 1) != 0) + " L:" + lfh.isEncrypted(), 67324752, file.getFilePointer()));
            }

            // Issue a warning if the file appears to be encrypted
            if (((header.buffer.getShort(8) & 1) != 0)) {
                addAnomaly(new ZipAnomalyDetected(7, "", 67324752, file.getFilePointer()));
            }

            // Stored entries must have equal compressed and uncompressed sizes
            if (header.getCompressionMethod() == 0 && header.getCompressedSize() != header.getUncompressedSize()) {
                addAnomaly(new ZipAnomalyDetected(10, "Compressed: " + header.getCompressedSize() + " Uncompressed: " + header.getUncompressedSize(), 33639248, file.getFilePointer()));
            }

            if (header.getCompressionMethod() == 0 && lfh.getCompressedSize() != lfh.getUncompressedSize()) {
                addAnomaly(new ZipAnomalyDetected(10, "Compressed: " + lfh.getCompressedSize() + " Uncompressed: " + lfh.getUncompressedSize(), 67324752, file.getFilePointer()));
            }

            // Stored: read the bytes as they are
            if (header.getCompressionMethod() == 0) {
                // After the local header is read, the file pointer sits at the entry data. The
                // length comes from the directory header, not the local one.
                return new SegmentInputStream(file, file.getFilePointer(), this.header.getUncompressedSize());
            }

            // Otherwise inflate the data
            else {
                // For example, a 100-byte entry gets a 102-byte buffer; larger entries are capped
                // at 64 KiB.
                long sizeLimit = Math.min(getSize() + 2, 65536);
                int bufferSize = (int) (sizeLimit >= 0 ? sizeLimit : 4096);
                if (header.getCompressionMethod() == 8) {
                    Inflater entryInflater = new Inflater(true /* disable zlib headers */);
                    // The channel shares the file position, so inflation starts at the entry data.
                    InflaterInputStream in = new InflaterInputStream(new InflaterFeedStream(Channels.newInputStream(file.getChannel())), entryInflater, bufferSize);
                    // Replace the inflater of the previous entry
                    if (inflater != null) {
                        inflater.end();
                        inflater = null;
                    }
                    // Kept so that close or the next getNextEntry can end it.
                    inflater = entryInflater;
                    return in;
                } else {
                    // Unknown method: try inflating, and fall back to the stored bytes when the
                    // first 64 inflated bytes do not sum to a positive value
                    Inflater entryInflater = new Inflater(true /* disable zlib headers */);
                    InflaterInputStream inflated = new InflaterInputStream(new InflaterFeedStream(Channels.newInputStream(file.getChannel())), entryInflater, bufferSize);
                    if (inflater != null) {
                        inflater.end();
                        inflater = null;
                    }
                    inflater = entryInflater;
                    BufferedInputStream in = new BufferedInputStream(inflated);
                    int valid = 0;
                    try {
                        try {
                            // Marking 64 bytes lets reset replay the sampled bytes to the caller.
                            in.mark(64);
                            byte[] sampled = new byte[64];
                            in.read(sampled);
                            for (int samp = 0; samp < sampled.length; ++samp) {
                                valid += sampled[samp];
                            }
                        } catch (Exception computeSentry) {
                            logger.error("Failed to decompress a stream of unknown compression type, defaulting to STORED", computeSentry);
                            valid = 0;
                        }
                    } catch (Throwable t) {
                        IOUtils.closeQuietly(in);
                        file.seek(header.getLocalHeaderOffset() + prefixLength + lhSize);
                        new SegmentInputStream(file, file.getFilePointer(), this.header.getUncompressedSize());
                        throw t;
                    }
                    if (valid > 0) {
                        in.reset();
                        return in;
                    }
                    inflater.end();
                    inflater = null;
                    // Inflating moved the file pointer, so it is set back to the data start after
                    // the local header.
                    file.seek(header.getLocalHeaderOffset() + prefixLength + lhSize);
                    return new SegmentInputStream(file, file.getFilePointer(), this.header.getCompressedSize());
                }
            }
        }

    }
}
