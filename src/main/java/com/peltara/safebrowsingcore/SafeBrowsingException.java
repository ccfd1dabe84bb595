package com.peltara.safebrowsingcore;

public class SafeBrowsingException extends Exception {
    public SafeBrowsingException(String message) {
        super(message);
    }

    public SafeBrowsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
