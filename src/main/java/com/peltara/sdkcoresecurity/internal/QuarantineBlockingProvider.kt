/*
 * Blocks a host only while quarantine is enabled and the host exactly equals one of the selective
 * domains. The comparison is case-sensitive and does not match subdomains, so "sub.example.com"
 * does not match "example.com".
 */
package com.peltara.sdkcoresecurity.internal

import com.peltara.deviceconfig.model.QuarantineDeviceConfig
import com.peltara.safebrowsingcore.BlockingProvider

class QuarantineBlockingProvider(private val quarantineDeviceConfig: QuarantineDeviceConfig) : BlockingProvider {

    override fun shouldBlock(host: String?): Boolean {
        if (quarantineDeviceConfig.config.isEnabled) {
            quarantineDeviceConfig.config.quarantineSelectiveDomains.forEach { domain ->
                if (domain.equals(host)) {
                    return true
                }
            }
        }
        return false
    }
}
