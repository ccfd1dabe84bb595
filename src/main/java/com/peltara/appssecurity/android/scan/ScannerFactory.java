package com.peltara.appssecurity.android.scan;

import com.peltara.scan.IScannableResource;
import com.peltara.scan.IScanner;
import com.peltara.scan.IScannerFactory;

/**
 * Scanners of single resources: each runs the context's policy over the resource.
 */
public class ScannerFactory implements IScannerFactory {
    @Override
    public IScanner forResource(IScannableResource resource) {
        PolicyResourceScanner scanner = new PolicyResourceScanner();
        scanner.resource = resource;
        return scanner;
    }
}
