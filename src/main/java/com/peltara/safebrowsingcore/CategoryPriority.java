package com.peltara.safebrowsingcore;

import com.peltara.bluffdale.messages.safe_browsing.URLDeviceResponse;
import com.peltara.bluffdale.messages.safe_browsing.URLReportingReason;

/** Candidate categories are chosen in this order: deny list first, blocking before warning. */
public enum CategoryPriority {
    BLACKLISTED_BLOCKED(URLReportingReason.BLACKLISTED, URLDeviceResponse.BLOCKED),
    MALICIOUS_BLOCKED(URLReportingReason.MALICIOUS, URLDeviceResponse.BLOCKED),
    PHISHING_BLOCKED(URLReportingReason.PHISHING, URLDeviceResponse.BLOCKED),
    OBJECTIONABLE_CONTENT_BLOCKED(URLReportingReason.OBJECTIONABLE_CONTENT, URLDeviceResponse.BLOCKED),
    BLACKLISTED_WARNED(URLReportingReason.BLACKLISTED, URLDeviceResponse.REDIRECTED_USER_MAY_PROCEED),
    MALICIOUS_WARNED(URLReportingReason.MALICIOUS, URLDeviceResponse.REDIRECTED_USER_MAY_PROCEED),
    PHISHING_WARNED(URLReportingReason.PHISHING, URLDeviceResponse.REDIRECTED_USER_MAY_PROCEED),
    OBJECTIONABLE_CONTENT_WARNED(URLReportingReason.OBJECTIONABLE_CONTENT, URLDeviceResponse.REDIRECTED_USER_MAY_PROCEED);

    public final URLReportingReason reason;
    public final URLDeviceResponse response;

    CategoryPriority(URLReportingReason reason, URLDeviceResponse response) {
        this.reason = reason;
        this.response = response;
    }
}
