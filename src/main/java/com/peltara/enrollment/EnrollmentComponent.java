package com.peltara.enrollment;

public interface EnrollmentComponent {
    EnrollmentDatastore enrollmentDatastore();
}
