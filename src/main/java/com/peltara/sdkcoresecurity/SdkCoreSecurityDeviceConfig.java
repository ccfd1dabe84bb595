package com.peltara.sdkcoresecurity;

import com.peltara.bluffdale.messages.safe_browsing.URLReportingReason;

import java.util.List;

/**
 * The device config values the SDK hands to the app.
 */
public interface SdkCoreSecurityDeviceConfig {

    List<URLReportingReason> getEnabledReportReasonsForSafeBrowsing();

    List<String> getSkippedDomainsList();

    boolean isSafeBrowsingEnforced();

    boolean isSafeBrowsingEntitledInSecureDnsMode();
}
