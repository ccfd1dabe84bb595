package com.peltara.scan;

public class ScannerException extends Exception {
    public ScannerException(String message) {
        super(message);
    }

    public ScannerException(Throwable cause) {
        super(cause);
    }

    public ScannerException(String message, Throwable cause) {
        super(message, cause);
    }
}
