package com.peltara.safebrowsingcore;

import com.peltara.bluffdale.messages.safe_browsing.URLDeviceResponse;
import com.peltara.bluffdale.messages.safe_browsing.URLReportingReason;

/** A deny-list entry: the category a listed domain gets. */
public class BlacklistedURLCategory extends URLCategory {
    public final String domain;

    public BlacklistedURLCategory(String domain, Long categoryId, URLReportingReason reason, URLDeviceResponse response,
            String policyGuid, Long endUserNotificationTimeout) {
        super(categoryId, reason, response, policyGuid, endUserNotificationTimeout);
        this.domain = domain;
    }

    public String getDomain() {
        return domain;
    }
}
