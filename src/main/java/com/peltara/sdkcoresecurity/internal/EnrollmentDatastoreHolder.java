package com.peltara.sdkcoresecurity.internal;

import com.peltara.enrollment.EnrollmentDatastore;

/**
 * The enrollment datastore, looked up on first use.
 */
public final class EnrollmentDatastoreHolder {
    public EnrollmentDatastore enrollmentDatastore;
}
