package com.peltara.enrollment.internal;

import com.peltara.enrollment.Enrollment;

/**
 * Stopping the enrollment forgets the device GUID and tokens.
 */
public class EnrollmentImpl implements Enrollment {
    private final EnrollmentDatastoreImpl datastore;

    public EnrollmentImpl(EnrollmentDatastoreImpl datastore) {
        this.datastore = datastore;
    }

    @Override
    public void stop() {
        datastore.clearAll();
    }
}
