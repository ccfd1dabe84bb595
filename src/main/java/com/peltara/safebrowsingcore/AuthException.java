package com.peltara.safebrowsingcore;

public class AuthException extends SafeBrowsingException {
    public AuthException(String message) {
        super(message);
    }
}
