/*
 * Performs one network probe on the calling thread; SdkNetworkSecurity.executeNetworkProbe runs it
 * on its own maximum-priority thread. It first checks enrollment, SDK mode and the initializer's
 * configured flag, then sends the probe to the initializer's network-security object in enterprise
 * mode or to the SafeWifi component otherwise. Failures inside the probe request are logged, not
 * thrown.
 */
package com.peltara.sdknetworksecurity.internal;

import com.peltara.bluffdale.enums.ProbingTrigger;
import com.peltara.commonplatform.Components;
import com.peltara.enrollment.EnrollmentComponent;
import com.peltara.enrollment.EnrollmentDatastore;
import com.peltara.safewifi.SafeWifiComponent;
import com.peltara.sdkcoresecurity.CoreSecurityComponent;
import com.peltara.sdkcoresecurity.internal.SdkMode;

/**
 * Task that runs a network probe when the device is enrolled and not in on-device mode
 */
public final class NetworkProbeTask implements Runnable {

    public final NetworkSecurityInitializer probeManager;

    public NetworkProbeTask(NetworkSecurityInitializer networkProbeManager) {
        probeManager = networkProbeManager;
    }

    @Override
    public void run() {
        NetworkSecurityInitializer manager = probeManager;
        EnrollmentDatastore datastore = Components.from(EnrollmentComponent.class).enrollmentDatastore();
        // All four conditions must hold: a null datastore, an unenrolled device, ON_DEVICE mode or
        // an unconfigured initializer skips the probe, leaving only the final debug log.
        if (datastore != null && datastore.isEnrolled()
                && Components.from(CoreSecurityComponent.class).sdkMode() != SdkMode.ON_DEVICE
                && manager.configured) {
            try {
                // The mode is read again here; since ON_DEVICE was excluded above, any mode other
                // than ENTERPRISE goes to SafeWifi.
                SdkMode mode = Components.from(CoreSecurityComponent.class).sdkMode();
                if (SdkMode.ENTERPRISE.equals(mode)) {
                    manager.networkSecurity.requestProbing(ProbingTrigger.PERIODIC_CHECK);
                } else {
                    Components.from(SafeWifiComponent.class).safeWifi().triggerProbe();
                }
            } catch (Exception e) {
                // Catching Exception keeps a probe failure from escaping run and ending the probe
                // thread with an uncaught exception.
                NetworkSecurityInitializer.logger.warn("Execute Network probe failed due to exception", e);
            }
        }
        NetworkSecurityInitializer.logger.debug("Network probe task finished");
    }
}
