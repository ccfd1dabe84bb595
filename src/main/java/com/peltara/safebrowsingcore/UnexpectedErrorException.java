package com.peltara.safebrowsingcore;

public class UnexpectedErrorException extends SafeBrowsingException {
    public UnexpectedErrorException(String message) {
        super(message);
    }
}
