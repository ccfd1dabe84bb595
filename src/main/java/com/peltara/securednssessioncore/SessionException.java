package com.peltara.securednssessioncore;

public class SessionException extends Exception {
    private final SecureDnsSessionFailureReason sessionFailureReason;

    public SessionException(SecureDnsSessionFailureReason sessionFailureReason, String message) {
        super(message);
        this.sessionFailureReason = sessionFailureReason;
    }

    public SecureDnsSessionFailureReason getSessionFailureReason() {
        return sessionFailureReason;
    }
}
