/*
 * Answers VPN configuration queries from feature settings and work-profile state. DNS
 * virtualization is reported as used and on by default in every case.
 */
package com.peltara.sdkcoresecurity.internal

import com.peltara.androidcommons.util.ManagedProfileUtils
import com.peltara.deviceconfig.model.FeatureSettingsConfig
import com.peltara.vpncore.LookoutVpnConfigProvider

class SdkVpnConfigProvider(
    private val featureSettingsConfig: FeatureSettingsConfig,
    private val managedProfileUtils: ManagedProfileUtils
) : LookoutVpnConfigProvider {

    override fun shouldUsePrivateIP() = featureSettingsConfig.safeBrowsingPrivateIp

    override fun usesDnsVirtualization() = true

    override fun usesDnsVirtualizationByDefault() = true

    /**
     * Returns 18 only when private IP is enabled and the app runs in a work profile; any other
     * combination gives 16.
     */
    override fun getVpnDeconflictionPriority(): Int {
        return if (shouldUsePrivateIP() && managedProfileUtils.isRunningInWorkProfile()) {
            18
        } else {
            16
        }
    }
}
