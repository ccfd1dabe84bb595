package com.peltara.androidcrypt;

public class CryptException extends Exception {
    public CryptException(Throwable cause) {
        super(cause);
    }

    public CryptException(String message) {
        super(message);
    }

    public CryptException(ErrorType errorType) {
        super(errorType.name());
    }
}
