package com.peltara.sdkcoresecurity.internal;

import com.peltara.commonplatform.Components;
import com.peltara.enrollment.EnrollmentConfig;

/**
 * Enrolls again with the new token among the additional identifiers that updateEnrollmentParams
 * set on the component root.
 */
public final class UpdateEnrollmentParamsTask implements Runnable {

    private final EnrollmentController controller;

    public UpdateEnrollmentParamsTask(EnrollmentController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        SdkCoreSecurityComponentImpl root = Components.from(SdkCoreSecurityComponentImpl.class);
        controller.enroll(root.additionalIdentifiers.get("token"), EnrollmentConfig.EnrollmentType.ENTERPRISE);
    }
}
