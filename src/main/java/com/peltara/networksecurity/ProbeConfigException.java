package com.peltara.networksecurity;

/**
 * A probe cannot be set up for an endpoint.
 */
public class ProbeConfigException extends Exception {
    public ProbeConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
