package com.peltara.scan.file.zip;

import com.peltara.scan.IHeuristic;
import com.peltara.scan.IScanContext;
import com.peltara.scan.IScannableResource;
import com.peltara.scan.PrioritizedHeuristic;
import com.peltara.scan.ScannerException;
import com.peltara.scan.file.BasicScannableFile;
import com.peltara.utils.IOUtils;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Locate the end of central directory record and check it, and the central directory
 * and local file headers it leads to, for overflowed or mismatched fields.
 *
 * Anomalies found are reported; other read failures become a ScannerException.
 */
public class ZipValidationHeuristic extends PrioritizedHeuristic implements IHeuristic {
    static final Logger logger = LoggerFactory.getLogger(ZipValidationHeuristic.class);

    public ZipValidationHeuristic() {
        super(1);
    }

    // Throws a ZipAnomalyDetected if the EOCD or any entry it describes is invalid
    public static void validate(final RandomAccessFile file, final EndOfCentralDirectory eocd) throws IOException {
        // A 16-bit field with bit 15 set, or a 32-bit one with bit 31 set, counts as overflowed.
        // The short at EOCD offset 20 is the comment length.
        if ((0x8000 == (eocd.getEntryCount() & 0x8000))
            || (0x80000000 == (eocd.getCentralDirectorySize() & 0x80000000))
            || (0x80000000 == (eocd.getCentralDirectoryOffset() & 0x80000000))
            || (0x8000 == (eocd.buffer.getShort(20) & 0xFFFF & 0x8000)))
        {
            throw new ZipAnomalyDetected(1,
                                         "",
                                         101010256,
                                         eocd.recordOffset);
        }

        // The loop relies on each header read leaving the file pointer at the next central
        // directory header.
        file.seek(eocd.getCentralDirectoryOffset());

        for (int i = 0; i < eocd.getEntryCount(); i++) {
            final CentralDirectoryFileHeader cdfh = new CentralDirectoryFileHeader(file);
            long flen = file.length();

            // Offsets 30 and 32 in the central header are the extra field and comment lengths. A
            // compressed size larger than the whole file cannot be real.
            if ((0x80000000 == (cdfh.getCompressedSize() & 0x80000000))
                || cdfh.getCompressedSize() > flen
                || (0x8000 == (cdfh.getFileNameLength() & 0x8000))
                || (0x8000 == (cdfh.buffer.getShort(30) & 0xFFFF & 0x8000))
                || (0x8000 == (cdfh.buffer.getShort(32) & 0xFFFF & 0x8000))) {
                throw new ZipAnomalyDetected(1,
                                             "",
                                             33639248,
                                             cdfh.recordOffset);
            }

            // Reading the local header moves the pointer, so it is restored after the checks to
            // resume the central directory walk.
            long pos = file.getFilePointer(); // save current file position
            file.seek(cdfh.getLocalHeaderOffset());
            LocalFileHeader lfh = new LocalFileHeader(file);
            flen = file.length();

            // Offset 28 in the local header is the extra field length.
            if ((lfh.getCompressedSize() > flen)
                || (0x8000 == (lfh.getNameLength() & 0x8000))
                || (0x8000 == (lfh.buffer.getShort(28) & 0xFFFF & 0x8000))
                || (0x80000000 == (lfh.getCompressedSize() & 0x80000000))) {
                throw new ZipAnomalyDetected(1,
                                             "",
                                             67324752,
                                             lfh.recordOffset);
            }

            // Unless there is a data descriptor, both definitions of the
            // compressed size should match.
            if (!lfh.hasDataDescriptor() && (lfh.getCompressedSize() != cdfh.getCompressedSize())) {
                throw new ZipAnomalyDetected(10,
                                             "",
                                             67324752,
                                             lfh.recordOffset);
            }

            if (lfh.getNameLength() != cdfh.getFileNameLength()) {
                throw new ZipAnomalyDetected(10,
                                             "",
                                             67324752,
                                             lfh.recordOffset);
            }

            // reset the file to continue reading central directory file headers
            file.seek(pos);
        }
    }

    /**
     * Find the end of central directory record and validate the zip for structural anomalies.
     */
    @Override
    public void evaluate(IScannableResource scanResource, IScanContext context)
        throws ScannerException {

        try {
            // The resource must be a BasicScannableFile; any other type fails with a
            // ClassCastException that is not caught here.
            final RandomAccessFile file = ((BasicScannableFile) scanResource).openRandomFile("r");
            try {
                long fileLength = file.length();
                // 65557 is the 22-byte EOCD plus the 65535-byte maximum comment, the farthest back
                // the record can start. For example, a 100,000-byte file is scanned from 99,978
                // down to 34,443.
                long lowerBound = fileLength > 65557 ? fileLength - 65557  : 0;
                long step = 22; // size of the EOCD (aside from the variable-length comment)

                // the EOCD may be followed by a comment of up to 0xffff bytes, so start
                // near the end and step back until the signature is found
                while ((fileLength -= step) >= lowerBound) {
                    file.seek(fileLength);

                    // readInt is big-endian while zip fields are little-endian, hence the byte
                    // reversal.
                    if (0x06054b50 == Integer.reverseBytes(file.readInt())) {
                        file.seek(fileLength); // make sure we are positioned back to the signature
                        final EndOfCentralDirectory eocd = new EndOfCentralDirectory(file);
                        validate(file, eocd);
                        return;
                    }

                    step = 1; // step back to check every byte continuously after the first anchor point
                }
                throw new IOException("No end of central directory signature found.");
            } finally {
                // Closed whether validation returns or throws.
                IOUtils.closeQuietly(file);
            }
        } catch (ZipAnomalyDetected zad) {
            // Report the anomaly on behalf of this heuristic.
            zad.report(scanResource, context, this);
        } catch (IOException ioe) {
            // Any other read failure, including a missing EOCD signature, surfaces as a
            // ScannerException; anomalies are reported instead.
            throw new ScannerException(ioe);
        }
    }

    @Override
    public int getPriority() {
        return 3;
    }

    @Override
    public boolean isOverridable() {
        return true;
    }
}
