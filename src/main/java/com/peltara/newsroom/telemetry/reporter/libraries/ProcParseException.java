package com.peltara.newsroom.telemetry.reporter.libraries;

/**
 * The process's memory map could not be read.
 */
public class ProcParseException extends Exception {
    public ProcParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
