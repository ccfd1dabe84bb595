package com.peltara.appssecurity.android.scan;

import com.peltara.scan.IPolicy;
import com.peltara.scan.IScanContext;
import com.peltara.scan.IScannableResource;
import com.peltara.scan.IScanner;
import com.peltara.scan.ScannerException;

/**
 * A base scanner that contains basic logic for resource scanning.
 * Concrete scanner classes have to implement only the scan() method.
 */
public abstract class BaseScanner implements IScanner {

    @Override
    /**
     * This method has to be implemented in sub-classes and should iterate over resources in
     * scan context and run the code with lock (context.getPolicyExecutionLock()).
     * Ask SecurityDB for resource data.
     * Check for prerequisites with AppIntelHelper.isAppIntelProcessed(resourceData, hash).
     */
    public abstract void scan(IScanContext context) throws ScannerException;

    /**
     * Execute all policies for a resource.
     * Holds the lock (context.getPolicyExecutionLock()) while the policy runs.
     * Also this method makes all necessary calls with IScanContext.
     */
    public void scanResource(IScannableResource resource,
                             IScanContext context) throws ScannerException {
        // A resource with no policy gets no callbacks at all.
        IPolicy policy = context.getPolicyFactory().forResource(resource);
        if (policy != null) {
            try {
                context.startingScanOf(resource, context);
                context.startingScanWith(this, resource, context);
                // Only the policy run holds the lock. The starting callbacks run outside it.
                synchronized (context.getPolicyExecutionLock()) {
                    policy.execute(resource, context);
                }
            } finally {
                // The finished callbacks and resetAssertions run even if a starting callback or
                // the policy throws. This keeps one resource's assertions from carrying into the
                // next.
                context.finishedScanWith(this, resource, context);
                context.finishedScanOf(resource, context);
                context.resetAssertions();
            }
        }
    }
}
