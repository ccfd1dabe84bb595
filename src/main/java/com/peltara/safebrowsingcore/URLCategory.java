package com.peltara.safebrowsingcore;

import com.peltara.bluffdale.messages.safe_browsing.URLDeviceResponse;
import com.peltara.bluffdale.messages.safe_browsing.URLReportingReason;

/** What a category id means to the device: reason, response, policy and notification timeout. */
public class URLCategory {
    /** The category of a URL nothing is known about. */
    public static final URLCategory DEFAULT_ID = create(0L, null, URLDeviceResponse.NONE, null, null);

    public final Long categoryId;
    public final URLReportingReason reason;
    public final URLDeviceResponse response;
    public final String policyGuid;
    public final Long endUserNotificationTimeout;

    public URLCategory(Long categoryId, URLReportingReason reason, URLDeviceResponse response, String policyGuid,
            Long endUserNotificationTimeout) {
        this.categoryId = categoryId;
        this.reason = reason;
        this.response = response;
        this.policyGuid = policyGuid;
        this.endUserNotificationTimeout = endUserNotificationTimeout;
    }

    public static URLCategory create(Long categoryId, URLReportingReason reason, URLDeviceResponse response,
            String policyGuid, Long endUserNotificationTimeout) {
        return new URLCategory(categoryId, reason, response, policyGuid, endUserNotificationTimeout);
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public URLReportingReason getReason() {
        return reason;
    }

    public URLDeviceResponse getResponse() {
        return response;
    }

    public String getPolicyGuid() {
        return policyGuid;
    }

    public Long getEndUserNotificationTimeout() {
        return endUserNotificationTimeout;
    }
}
