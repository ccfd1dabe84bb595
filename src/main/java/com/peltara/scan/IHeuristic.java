package com.peltara.scan;

/**
 * Examines a resource and records assertions about it in the scan context.
 */
public interface IHeuristic {
    void evaluate(IScannableResource resource, IScanContext context) throws ScannerException;
}
