package com.peltara.enrollment;

import com.peltara.enrollment.internal.EnrollmentResult;

/**
 * An enrollment that failed, with the reason.
 */
public class EnrollmentException extends Exception {
    private final EnrollmentResult.ErrorType errorType;

    public EnrollmentException(EnrollmentResult.ErrorType errorType, String message) {
        super(message);
        this.errorType = errorType;
    }

    public EnrollmentResult.ErrorType getErrorType() {
        return errorType;
    }
}
