package com.peltara.sdkcoresecurity.internal;

import com.peltara.commonplatform.Components;

/**
 * Enrolls the device with the token and enrollment type that the start set on the component root.
 */
public final class EnrollmentTask implements Runnable {

    private final EnrollmentController controller;

    public EnrollmentTask(EnrollmentController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        SdkCoreSecurityComponentImpl root = Components.from(SdkCoreSecurityComponentImpl.class);
        controller.enroll(root.enterpriseEnrollmentGuid, root.enrollmentType);
    }
}
