package com.peltara.scan.file.media.iso;

import com.peltara.scan.IHeuristic;
import com.peltara.scan.IScanContext;
import com.peltara.scan.IScannableResource;
import com.peltara.scan.ScannerException;

import java.io.IOException;
import java.util.Collections;
import java.util.NoSuchElementException;

/**
 * Walks the boxes of ISO base media content; the first box anomaly the reader records is
 * reported as a ScannerException.
 */
public class IsoMediaValidationHeuristic implements IHeuristic {
    @Override
    public void evaluate(IScannableResource resource, IScanContext context) throws ScannerException {
        if (!(resource instanceof IsoMediaInputStream)) {
            return;
        }
        IsoMediaInputStream media = (IsoMediaInputStream) resource;
        try (IsoBoxReader reader = new IsoBoxReader(media, Collections.<IsoBoxReader.BoxListener>emptyList())) {
            while (true) {
                reader.readNext();
            }
        } catch (NoSuchElementException end) {
            // all boxes read
        } catch (IOException e) {
            throw new ScannerException(e);
        }
        if (!media.anomalies.isEmpty()) {
            throw new ScannerException("ISO media anomaly in " + resource.getUri(), media.anomalies.get(0));
        }
    }
}
