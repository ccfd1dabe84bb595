package com.peltara.scan;

/**
 * Runs the heuristics that apply to a resource.
 */
public interface IPolicy {
    void execute(IScannableResource resource, IScanContext context) throws ScannerException;
}
