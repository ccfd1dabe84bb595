/*
 * Exposes safe-browsing settings to the SDK through SdkCoreSecurityDeviceConfig. Reporting
 * reasons, skipped domains and enforcement are read straight from SafeBrowsingDeviceConfig, and
 * one check combines its entitlement with the configuration provider's secure DNS setting.
 */
package com.peltara.sdkcoresecurity.internal.deviceconfig

import com.peltara.bluffdale.messages.safe_browsing.URLReportingReason
import com.peltara.deviceconfig.model.SafeBrowsingDeviceConfig
import com.peltara.safebrowsingcore.SafeBrowsingConfigurationProvider
import com.peltara.sdkcoresecurity.SdkCoreSecurityDeviceConfig

internal class SafeBrowsingSdkDeviceConfig(
    private val safeBrowsingDeviceConfig: SafeBrowsingDeviceConfig,
    private val safeBrowsingConfigurationProvider: SafeBrowsingConfigurationProvider
) : SdkCoreSecurityDeviceConfig {

    override fun getEnabledReportReasonsForSafeBrowsing(): MutableList<URLReportingReason> {
        return safeBrowsingDeviceConfig.enabledReportingReasons
    }

    override fun getSkippedDomainsList(): MutableList<String> {
        return safeBrowsingDeviceConfig.skippedDomainsList
    }

    override fun isSafeBrowsingEnforced(): Boolean {
        return safeBrowsingDeviceConfig.isEnforced
    }

    /**
     * This is true only when safe browsing is entitled and the provider reports secure DNS use.
     * When safe browsing is not entitled, usesSecureDns is never called.
     */
    override fun isSafeBrowsingEntitledInSecureDnsMode(): Boolean {
        return safeBrowsingDeviceConfig.isEntitled && safeBrowsingConfigurationProvider.usesSecureDns()
    }
}
