package com.peltara.javacommons.util;

public class HashException extends Exception {
    public HashException(String message, Throwable cause) {
        super(message, cause);
    }
}
