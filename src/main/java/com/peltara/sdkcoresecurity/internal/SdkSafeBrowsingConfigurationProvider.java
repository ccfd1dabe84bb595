package com.peltara.sdkcoresecurity.internal;

import com.peltara.bluffdale.messages.safe_browsing.PCPOperatingMode;
import com.peltara.safebrowsingcore.SafeBrowsingConfigurationProvider;

/**
 * How the SDK runs safe browsing: with secure DNS (HYBRID mode: DNS answered over DoH) or by
 * checking each URL; URLs are categorised through the REST service, since the DNS-over-TLS
 * categoriser has no HMAC key.
 */
public class SdkSafeBrowsingConfigurationProvider implements SafeBrowsingConfigurationProvider {
    private final boolean secureDns;

    public SdkSafeBrowsingConfigurationProvider(boolean secureDns) {
        this.secureDns = secureDns;
    }

    @Override
    public boolean usesSecureDns() {
        return secureDns;
    }

    @Override
    public boolean isDnsOnlyRestApiEnabled() {
        return true;
    }

    @Override
    public PCPOperatingMode getPCPOperatingMode() {
        return secureDns ? PCPOperatingMode.HYBRID : null;
    }
}
