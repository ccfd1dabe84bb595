package com.peltara.safebrowsingcore;

import com.peltara.bluffdale.messages.safe_browsing.PCPOperatingMode;

public interface SafeBrowsingConfigurationProvider {
    boolean usesSecureDns();

    boolean isDnsOnlyRestApiEnabled();

    PCPOperatingMode getPCPOperatingMode();
}
