package com.peltara.scan;

public interface IScanner {
    void scan(IScanContext context) throws ScannerException;
}
