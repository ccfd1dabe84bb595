package com.peltara.enrollment;

/**
 * Told how an enrollment ended.
 */
public interface EnrollmentListener {
    void onEnrollmentSuccess(String deviceGuid);

    void onEnrollmentFailure(EnrollmentException exception);
}
