package com.peltara.appssecurity.security.events;

import com.peltara.commonplatform.Components;
import com.peltara.enrollment.EnrollmentComponent;
import com.peltara.policymanager.PolicyManagerComponent;

/**
 * The device and policy that security events are reported under.
 */
public class SecurityEventData {
    public String getDeviceGuid() {
        return Components.from(EnrollmentComponent.class).enrollmentDatastore().getDeviceGuid();
    }

    public Long getClientPolicyVersion() {
        return Components.from(PolicyManagerComponent.class).policyManagerProvider().getSecurityV3PolicyVersion();
    }
}
