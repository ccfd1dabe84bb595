package com.peltara.enrollment;

/**
 * The enrollment parts that the component root hands out.
 */
public interface EnrollmentComponent {
    EnrollmentDatastore enrollmentDatastore();

    Enrollment enrollment();
}
