package com.peltara.scan;

public interface IScannerFactory {
    IScanner forResource(IScannableResource resource);
}
