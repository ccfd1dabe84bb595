package com.peltara.appssecurity.security.events;

/**
 * An app an event is about could not be found.
 */
public class PackageLookupException extends Exception {
    public PackageLookupException(Throwable cause) {
        super(cause);
    }
}
