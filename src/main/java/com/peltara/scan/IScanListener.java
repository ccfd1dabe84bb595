package com.peltara.scan;

/**
 * Callbacks for the steps of a scan.
 */
public interface IScanListener {
    void startingScan(IScanContext context);

    void startingScanOf(IScannableResource resource, IScanContext context);

    void startingScanWith(IScanner scanner, IScannableResource resource, IScanContext context);

    void finishedScan(IScanContext context);

    void finishedScanOf(IScannableResource resource, IScanContext context);

    void finishedScanWith(IScanner scanner, IScannableResource resource, IScanContext context);

    void progress(IScanner scanner, IScanContext context, IScannableResource resource, int totalFetched, int resourceSize);
}
