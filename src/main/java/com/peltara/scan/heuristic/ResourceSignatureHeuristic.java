package com.peltara.scan.heuristic;

import com.peltara.definition.v3.SignatureTable;
import com.peltara.scan.IScanContext;
import com.peltara.scan.IScannableResource;
import com.peltara.scan.ScannerException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses turn a resource into byte-array signatures, and each one is looked up in the
 * signature table.
 */
public abstract class ResourceSignatureHeuristic extends SignatureHeuristic {
    
    public static final Logger logger = LoggerFactory.getLogger(ResourceSignatureHeuristic.class);

    /**
     * Construct a resource signature heuristic.
     * @param signatures The signatures this heuristic will use.
     * @param priority The priority of the heuristic.
     */
    public ResourceSignatureHeuristic(SignatureTable signatures, int priority) {
        super(signatures, priority);
    }

    /**
     * Whether this heuristic applies to the resource; always true here.
     */
    public boolean canApply(IScannableResource resource, IScanContext context) {
        // Default accepts every resource; subclasses narrow it to the resource types they can
        // extract from.
        return true;
    }

    /**
     * @see IHeuristic#evaluate(IScannableResource, IScanContext)
     */
    @Override
    public void evaluate(IScannableResource resource, IScanContext context) {
        try {
            if (this.canApply(resource, context)) {
                List<byte[]> signatures = extractSignaturesFrom(resource);
                for (byte[] signature : signatures) {                
                    // Calls the per-signature overload from SignatureHeuristic, in list order.
                    evaluate(signature, resource, context);
                }            
            }
        } catch (Exception e) { 
            // One failure, including a ScannerException from extraction, skips all remaining
            // signatures. Only the message is logged, without a stack trace.
            logger.warn("Could not apply resource signature heuristic: " + e.getMessage());
        }
    }

    /**
     * Extracts a list of signatures from a resource.
     * @param resource The resource to extract signatures from.
     * @return The signatures extracted from the resource.
     * @throws ScannerException if the signatures cannot be extracted.
     */
    public abstract List<byte[]> extractSignaturesFrom(IScannableResource resource) throws ScannerException;
}
