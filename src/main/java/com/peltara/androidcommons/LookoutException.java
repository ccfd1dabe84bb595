package com.peltara.androidcommons;

/**
 * Checked exception of the SDK's common code.
 */
public class LookoutException extends Exception {
    public LookoutException(String message, Throwable cause) {
        super(message, cause);
    }
}
