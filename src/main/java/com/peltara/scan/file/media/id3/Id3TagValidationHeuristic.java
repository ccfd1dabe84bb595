package com.peltara.scan.file.media.id3;

import com.peltara.scan.IHeuristic;
import com.peltara.scan.IScanContext;
import com.peltara.scan.IScannableResource;
import com.peltara.scan.ScannerException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Checks the ID3v2 header of MP3 content: "ID3", version, flags and a four-byte syncsafe size
 * whose bytes must each stay below 0x80. A malformed header is reported as a ScannerException.
 */
public class Id3TagValidationHeuristic implements IHeuristic {
    @Override
    public void evaluate(IScannableResource resource, IScanContext context) throws ScannerException {
        if (!(resource instanceof Id3TagInputStream)) {
            return;
        }
        InputStream input = ((Id3TagInputStream) resource).input;
        byte[] header = new byte[10];
        try {
            input.mark(header.length);
            int read = input.readNBytes(header, 0, header.length);
            input.reset();
            if (read < header.length || header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
                return;
            }
        } catch (IOException e) {
            throw new ScannerException(e);
        }
        for (int i = 6; i < 10; i++) {
            if ((header[i] & 0x80) != 0) {
                throw new ScannerException("Malformed ID3 tag size in " + resource.getUri());
            }
        }
    }
}
