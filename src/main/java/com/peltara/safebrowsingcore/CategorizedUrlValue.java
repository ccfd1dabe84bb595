package com.peltara.safebrowsingcore;

import com.peltara.bluffdale.messages.safe_browsing.URLDeviceResponse;
import com.peltara.bluffdale.messages.safe_browsing.URLReportingReason;

import java.util.List;

final class CategorizedUrlValue extends BaseCategorizedUrl {
    CategorizedUrlValue(String url, long timestamp, String eventGuid, URLDeviceResponse response,
            URLReportingReason reason, List<Long> categories, String policyGuid, String userAgent,
            Long endUserNotificationTimeout, Double reputationScore, String customerDenyListFeedGuid,
            boolean cascading) {
        super(url, timestamp, eventGuid, response, reason, categories, policyGuid, userAgent,
                endUserNotificationTimeout, reputationScore, customerDenyListFeedGuid, cascading);
    }
}
