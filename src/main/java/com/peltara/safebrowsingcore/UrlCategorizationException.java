package com.peltara.safebrowsingcore;

public class UrlCategorizationException extends SafeBrowsingException {
    public UrlCategorizationException(String message) {
        super(message);
    }
}
