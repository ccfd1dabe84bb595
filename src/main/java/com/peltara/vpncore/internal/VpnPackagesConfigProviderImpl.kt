/*
 * Builds the package configuration for the VPN: no monitored packages, and an excluded list made
 * of the app's own package plus the policy exclusions that apply to the running SDK level. Which
 * policy list is used depends on whether the VPN config provider reports that private IP mode is
 * in use. Each call reads the current policy and SDK level again, so results follow policy
 * changes.
 */
package com.peltara.vpncore.internal

import android.content.Context
import com.peltara.androidcommons.AndroidCommonsComponent
import com.peltara.androidcommons.wrappers.BuildWrapper
import com.peltara.commonplatform.AndroidComponent
import com.peltara.commonplatform.Components
import com.peltara.policymanager.PolicyManager
import com.peltara.policymanager.PolicyManagerComponent
import com.peltara.shaded.slf4j.Logger
import com.peltara.shaded.slf4j.LoggerFactory
import com.peltara.vpncore.LookoutVpnConfigProvider
import com.peltara.vpncore.VpnCoreComponent
import com.peltara.vpncore.VpnPackagesConfig
import com.peltara.vpncore.VpnPackagesConfigImpl
import com.peltara.vpncore.VpnPackagesConfigProvider
import java.util.Collections
import java.util.HashSet

class VpnPackagesConfigProviderImpl(
    private val applicationContext: Context =
        Components.from(AndroidComponent::class.java).context().applicationContext,
    private val lookoutVpnConfigProvider: LookoutVpnConfigProvider =
        Components.from(VpnCoreComponent::class.java).lookoutVpnConfigProvider(),
    private val policyManager: PolicyManager =
        Components.from(PolicyManagerComponent::class.java).policyManager(),
    private val buildWrapper: BuildWrapper =
        Components.from(AndroidCommonsComponent::class.java).buildWrapper(),
) : VpnPackagesConfigProvider {

    override fun provideVpnPackagesConfig(): VpnPackagesConfig {
        // A set, so a policy entry naming the app's own package, or the same package listed twice,
        // yields one entry.
        val excludedPackages: MutableSet<String> = HashSet()

        // The app itself is always excluded from the VPN.
        excludedPackages.add(applicationContext.packageName)

        val privateIpVpnExclusions = if (lookoutVpnConfigProvider.shouldUsePrivateIP()) {
            policyManager.privateIpVpnExclusions
        } else {
            policyManager.nonPrivateIpVpnExclusions
        }

        // Both bounds are inclusive: on SDK 30 an entry with range 28 to 30 is kept and one with
        // range 31 to 33 is dropped.
        val excludedPackageList = privateIpVpnExclusions.filter {
            (buildWrapper.sdkInt >= it.minSdkVersion) && (buildWrapper.sdkInt <= it.maxSdkVersion)
        }

        excludedPackages.addAll(excludedPackageList.map { it.packageName })

        logger.debug("Found {} VPN package exclusions", excludedPackages.size)

        // No packages are monitored; both package lists must be non-null.
        val monitoredPackages = Collections.emptyList<String>()
        if (monitoredPackages == null) {
            throw NullPointerException("Null monitoredPackages")
        }
        if (Collections.emptyList<String>() == null) {
            throw NullPointerException("Null excludedPackages")
        }
        // The excluded set is copied into a list, so the order follows HashSet iteration and is
        // not fixed.
        return VpnPackagesConfigImpl(monitoredPackages, ArrayList(excludedPackages))
    }

    companion object {

        private val logger: Logger = LoggerFactory.getLogger(VpnPackagesConfigProviderImpl::class.java)
    }
}
