package com.peltara.scan.heuristic;

import com.peltara.detection.PatternTable;
import com.peltara.detection.RollingScanner;
import com.peltara.scan.ContentBuffer;
import com.peltara.scan.ContentResource;
import com.peltara.scan.IHeuristic;
import com.peltara.scan.IScanContext;
import com.peltara.scan.IScannableResource;
import com.peltara.scan.PrioritizedHeuristic;

import java.io.IOException;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Heuristic that scans the content of a resource against the patterns described by a
 * PatternTable. Resource must provide access to the file content in order
 * for the heuristic to be applied.
 */
public class ContainsPattern extends PrioritizedHeuristic implements IHeuristic {
    
    /**
     * Shared by every instance; debug level is checked before the timing and statistic calls
     * below.
     */
    public static final Logger logger = LoggerFactory.getLogger(ContainsPattern.class);

    public final PatternTable patternTable;
    
    /**
     * Constructs a ContainsPattern heuristic with a {@link PatternTable}
     * 
     * @param patternTable the table of patterns used to assess files against
     */
    public ContainsPattern(PatternTable patternTable) {
        // Same value that ContainsSequence passes to PrioritizedHeuristic.
        super(3);
        this.patternTable = patternTable;
    }

    /**
     * @see IHeuristic#evaluate(IScannableResource, IScanContext)
     */
    @Override
    public void evaluate(IScannableResource resource, IScanContext context) {
        
        // Only ContentResource exposes file content; any other resource is skipped without a
        // warning.
        if (!(resource instanceof ContentResource)) {
            return;
        }
        
        ContentResource contentResource = (ContentResource)resource;
        // Checked before opening the buffer, so an empty table never causes the content to be
        // read.
        if (patternTable.size() == 0) {
            return; // Skip the overhead of buffering the file if there's nothing to compare
        }

        try {
            ContentBuffer cb = contentResource.openContentBuffer();
            if (logger.isDebugEnabled()) {
                System.currentTimeMillis();
            }
            RollingScanner scanner = new RollingScanner(patternTable);

            // Called once, before any scan call, with this heuristic, the resource and the
            // context.
            scanner.prepare(this, contentResource, context);

            // feed the content to the scanner chunk by chunk
            try {
                int bytesRead;
                // The loop stops on any return of 0 or less, so a read that yields 0 bytes ends
                // the scan just as end of input does.
                while ((bytesRead = cb.read()) > 0) {
                    scanner.scan(cb, bytesRead);
                }
            } catch (IOException ex) {
                // A read failure ends the scan but is not fatal
                logger.warn("Read failure while processing buffer " + contentResource.getUri(), ex);
            }

            if (logger.isDebugEnabled()) {
                // Diagnostics only; nothing is logged
                patternTable.size();
                contentResource.getUri();
                System.currentTimeMillis();
                Objects.toString(cb.hasEntropy() ? Double.valueOf(cb.getEntropy()) : "not scored");
                cb.getTotalFetched();
                cb.getSize();
            }          
        } catch (IOException ex) {
            // Reached for an IOException raised outside the read loop, such as when opening the
            // buffer. Only the message is logged, with no stack trace.
            logger.warn("Could not process " + contentResource.getUri() + ": " + ex);
            return;
        } catch (Throwable ex) {
            // Intentionally catch everything
            ex.printStackTrace(System.err);
            return;
        }        
    }
}
