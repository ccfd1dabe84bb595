package com.peltara.safebrowsingcore;

import com.peltara.bluffdale.messages.safe_browsing.URLDeviceResponse;
import com.peltara.bluffdale.messages.safe_browsing.URLReportingReason;

import java.util.List;

/**
 * One categorised URL: its categories, the reason it is reported and what the device does.
 */
public abstract class CategorizedUrl {

    public abstract String getUrl();

    public abstract long getTimestamp();

    public abstract String getEventGuid();

    public abstract URLDeviceResponse getResponse();

    public abstract URLReportingReason getReason();

    public abstract List<Long> getCategories();

    public abstract String getPolicyGuid();

    public abstract String getUserAgent();

    public abstract Long getEndUserNotificationTimeout();

    public abstract Double getReputationScore();

    public abstract String getCustomerDenyListFeedGuid();

    public abstract boolean isCascading();

    /** A builder whose cascading flag starts false; url, timestamp and response must be set. */
    public static Builder builder() {
        return new BaseCategorizedUrl.CategorizedUrlValueBuilder().cascading(false);
    }

    /** A copy of categorizedUrl under another event guid and url. */
    public static CategorizedUrl buildWithEventGuidAndUrl(String eventGuid, String url, CategorizedUrl categorizedUrl) {
        return copy(categorizedUrl).eventGuid(eventGuid).url(url).build();
    }

    /** A copy of categorizedUrl for the url that was seen and the agent that asked for it. */
    public static CategorizedUrl getCategorizedUrlForAnalysis(String url, CategorizedUrl categorizedUrl, String userAgent) {
        return copy(categorizedUrl).url(url).userAgent(userAgent).build();
    }

    private static Builder copy(CategorizedUrl c) {
        return builder().url(c.getUrl()).timestamp(c.getTimestamp()).eventGuid(c.getEventGuid())
                .response(c.getResponse()).reason(c.getReason()).categories(c.getCategories())
                .policyGuid(c.getPolicyGuid()).userAgent(c.getUserAgent())
                .endUserNotificationTimeout(c.getEndUserNotificationTimeout()).reputationScore(c.getReputationScore())
                .customerDenyListFeedGuid(c.getCustomerDenyListFeedGuid()).cascading(c.isCascading());
    }

    public abstract static class Builder {
        public abstract Builder url(String url);

        public abstract Builder timestamp(long timestamp);

        public abstract Builder eventGuid(String eventGuid);

        public abstract Builder response(URLDeviceResponse response);

        public abstract Builder reason(URLReportingReason reason);

        public abstract Builder categories(List<Long> categories);

        public abstract Builder policyGuid(String policyGuid);

        public abstract Builder userAgent(String userAgent);

        public abstract Builder endUserNotificationTimeout(Long endUserNotificationTimeout);

        public abstract Builder reputationScore(Double reputationScore);

        public abstract Builder customerDenyListFeedGuid(String customerDenyListFeedGuid);

        public abstract Builder cascading(boolean cascading);

        public abstract CategorizedUrl build();
    }
}
