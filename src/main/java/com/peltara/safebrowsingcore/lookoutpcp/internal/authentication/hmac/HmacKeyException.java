/*
 * Reports HMAC key failures: the no-argument constructor flags a key from the service as invalid,
 * while the wrapping constructor records a failed retrieval together with its cause.
 */
package com.peltara.safebrowsingcore.lookoutpcp.internal.authentication.hmac;

import com.peltara.safebrowsingcore.SafeBrowsingException;

/**
 * Exception thrown on various HMAC error conditions.
 */
public final class HmacKeyException extends SafeBrowsingException {

    public HmacKeyException() {
        super("The HMAC key obtained from the Safebrowsing service is invalid.");
    }

    public HmacKeyException(final Exception e) {
        super("Error while retrieving a new HMAC key for authentication", e);
    }

}
