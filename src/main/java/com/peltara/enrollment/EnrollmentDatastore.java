package com.peltara.enrollment;

/**
 * What enrollment stored about the device.
 */
public interface EnrollmentDatastore {
    /** The master token enrollment gave the device; null before enrollment. */
    String getMasterToken();
}
