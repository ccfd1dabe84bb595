package com.peltara.restclient;

public class LookoutRestException extends Exception {
    public LookoutRestException(String message) {
        super(message);
    }

    public LookoutRestException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The server refused the device's credentials (HTTP 401 from keymaster).
     */
    public static class AuthFailureException extends LookoutRestException {
        public AuthFailureException(String message) {
            super(message);
        }
    }
}
