package com.peltara.sdkcoresecurity;

/**
 * A failure of the SDK core, reported to the listener with its {@link SdkErrorType}.
 */
public class SdkCoreException extends Exception {

    private final SdkErrorType errorType;

    public SdkCoreException(SdkErrorType errorType, Throwable cause) {
        super(String.valueOf(errorType), cause);
        this.errorType = errorType;
    }

    public SdkErrorType getErrorType() {
        return errorType;
    }
}
