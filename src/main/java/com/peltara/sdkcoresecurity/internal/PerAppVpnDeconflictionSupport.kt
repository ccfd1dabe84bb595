/*
 * Per-app VPN deconfliction is reported as supported only when the app runs in a work profile and
 * the safe-browsing device config enables it, so both must hold.
 */
package com.peltara.sdkcoresecurity.internal

import com.peltara.androidcommons.util.ManagedProfileUtils
import com.peltara.deviceconfig.model.SafeBrowsingDeviceConfig
import com.peltara.vpncore.PerAppVpnDeconflictionProvider

class PerAppVpnDeconflictionSupport(
    private val safeBrowsingDeviceConfig: SafeBrowsingDeviceConfig,
    private val managedProfileUtils: ManagedProfileUtils
) : PerAppVpnDeconflictionProvider {

    override fun shouldSupportPerAppVpnDeconfliction(): Boolean {
        return managedProfileUtils.isRunningInWorkProfile
            && safeBrowsingDeviceConfig.config.supportsPerAppVpnDeconfliction()
    }
}
