/*
 * Defines a value type for a categorized URL event, along with a builder for it. The constructor
 * rejects a null url or response and stores every field in a final field. Accessors, equals,
 * hashCode and toString are all final and read those fields directly. equals compares against any
 * CategorizedUrl through its getters, and hashCode mixes the same twelve fields in the same order,
 * so the two agree. The nested builder collects values in mutable fields and uses two flag bits to
 * track whether the primitive timestamp and cascading values were set. It refuses to build until
 * url, timestamp, response and cascading are all present.
 */
package com.peltara.safebrowsingcore;

import com.peltara.bluffdale.messages.safe_browsing.URLDeviceResponse;
import com.peltara.bluffdale.messages.safe_browsing.URLReportingReason;

import java.util.List;

/**
 * All accessors and the identity methods are final, so a subclass cannot change what a value
 * means, how it compares or how it prints.
 */
public abstract class BaseCategorizedUrl extends CategorizedUrl {
    public final String url;
    public final long timestamp;
    public final String eventGuid;
    public final URLDeviceResponse response;
    public final URLReportingReason reason;
    public final List<Long> categories;
    public final String policyGuid;
    public final String userAgent;
    /**
     * These two are boxed so that null can mean no value; equals and hashCode treat null as a
     * value of its own.
     */
    public final Long endUserNotificationTimeout;
    public final Double reputationScore;
    public final String customerDenyListFeedGuid;
    /**
     * Because this is a primitive it has no null state, so the builder needs its own flag to know
     * whether it was set.
     */
    public final boolean cascading;

    public BaseCategorizedUrl(String url, long timestamp,
                String eventGuid, URLDeviceResponse response,
                URLReportingReason reason,
                List<Long> categories,
                String policyGuid,
                String userAgent, Long endUserNotificationTimeout, Double reputationScore,
                String customerDenyListFeedGuid, boolean cascading) {
        // Only url and response are required; all other reference fields may be null, and equals
        // and hashCode guard each of them.
        if (url == null) {
            throw new NullPointerException("Null url");
        }
        this.url = url;
        this.timestamp = timestamp;
        this.eventGuid = eventGuid;
        if (response == null) {
            throw new NullPointerException("Null response");
        }
        this.response = response;
        this.reason = reason;
        this.categories = categories;
        this.policyGuid = policyGuid;
        this.userAgent = userAgent;
        this.endUserNotificationTimeout = endUserNotificationTimeout;
        this.reputationScore = reputationScore;
        this.customerDenyListFeedGuid = customerDenyListFeedGuid;
        this.cascading = cascading;
    }

    /**
     * Each getter is final and returns its field, so equals, which reads the other side through
     * getters, sees the same values that hashCode uses here.
     */
    @Override
    public final String getUrl() {
        return url;
    }

    @Override
    public final long getTimestamp() {
        return timestamp;
    }

    @Override
    public final String getEventGuid() {
        return eventGuid;
    }

    @Override
    public final URLDeviceResponse getResponse() {
        return response;
    }

    @Override
    public final URLReportingReason getReason() {
        return reason;
    }

    @Override
    public final List<Long> getCategories() {
        return categories;
    }

    @Override
    public final String getPolicyGuid() {
        return policyGuid;
    }

    @Override
    public final String getUserAgent() {
        return userAgent;
    }

    @Override
    public final Long getEndUserNotificationTimeout() {
        return endUserNotificationTimeout;
    }

    @Override
    public final Double getReputationScore() {
        return reputationScore;
    }

    @Override
    public final String getCustomerDenyListFeedGuid() {
        return customerDenyListFeedGuid;
    }

    @Override
    public final boolean isCascading() {
        return cascading;
    }

    /**
     * The label is always "CategorizedUrl{", whatever the runtime subclass is, and null fields
     * print as "null".
     */
    @Override
    public final String toString() {
        return "CategorizedUrl{"
                + "url=" + url + ", "
                + "timestamp=" + timestamp + ", "
                + "eventGuid=" + eventGuid + ", "
                + "response=" + response + ", "
                + "reason=" + reason + ", "
                + "categories=" + categories + ", "
                + "policyGuid=" + policyGuid + ", "
                + "userAgent=" + userAgent + ", "
                + "endUserNotificationTimeout=" + endUserNotificationTimeout + ", "
                + "reputationScore=" + reputationScore + ", "
                + "customerDenyListFeedGuid=" + customerDenyListFeedGuid + ", "
                + "cascading=" + cascading
                + "}";
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Any CategorizedUrl is accepted, not only this class, so a different implementation with
        // the same getter values compares equal from this side.
        if (o instanceof CategorizedUrl) {
            CategorizedUrl that = (CategorizedUrl) o;
            // url and response are compared without null guards because the constructor has
            // already rejected null for both.
            return (this.url.equals(that.getUrl()))
                    && (this.timestamp == that.getTimestamp())
                    && ((this.eventGuid == null) ? (that.getEventGuid() == null) : this.eventGuid.equals(that.getEventGuid()))
                    && (this.response.equals(that.getResponse()))
                    && ((this.reason == null) ? (that.getReason() == null) : this.reason.equals(that.getReason()))
                    && ((this.categories == null) ? (that.getCategories() == null) : this.categories.equals(that.getCategories()))
                    && ((this.policyGuid == null) ? (that.getPolicyGuid() == null) : this.policyGuid.equals(that.getPolicyGuid()))
                    && ((this.userAgent == null) ? (that.getUserAgent() == null) : this.userAgent.equals(that.getUserAgent()))
                    && ((this.endUserNotificationTimeout == null) ? (that.getEndUserNotificationTimeout() == null) : this.endUserNotificationTimeout.equals(that.getEndUserNotificationTimeout()))
                    && ((this.reputationScore == null) ? (that.getReputationScore() == null) : this.reputationScore.equals(that.getReputationScore()))
                    && ((this.customerDenyListFeedGuid == null) ? (that.getCustomerDenyListFeedGuid() == null) : this.customerDenyListFeedGuid.equals(that.getCustomerDenyListFeedGuid()))
                    && (this.cascading == that.isCascading());
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Starts at 1; for each field the running hash is multiplied by 1000003 and then XORed
        // with that field's hash, and a null field contributes 0. Field order therefore matters.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= url.hashCode();
        h$ *= 1000003;
        // Folds the 64-bit timestamp into 32 bits by XORing its high and low halves; for example,
        // 0x0000000100000002 gives 1 ^ 2 = 3.
        h$ ^= (int) ((timestamp >>> 32) ^ timestamp);
        h$ *= 1000003;
        h$ ^= (eventGuid == null) ? 0 : eventGuid.hashCode();
        h$ *= 1000003;
        h$ ^= response.hashCode();
        h$ *= 1000003;
        h$ ^= (reason == null) ? 0 : reason.hashCode();
        h$ *= 1000003;
        h$ ^= (categories == null) ? 0 : categories.hashCode();
        h$ *= 1000003;
        h$ ^= (policyGuid == null) ? 0 : policyGuid.hashCode();
        h$ *= 1000003;
        h$ ^= (userAgent == null) ? 0 : userAgent.hashCode();
        h$ *= 1000003;
        h$ ^= (endUserNotificationTimeout == null) ? 0 : endUserNotificationTimeout.hashCode();
        h$ *= 1000003;
        h$ ^= (reputationScore == null) ? 0 : reputationScore.hashCode();
        h$ *= 1000003;
        h$ ^= (customerDenyListFeedGuid == null) ? 0 : customerDenyListFeedGuid.hashCode();
        h$ *= 1000003;
        // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
        h$ ^= cascading ? 1231 : 1237;
        return h$;
    }

    /**
     * Mutable builder whose setters return the same instance for chaining; build() performs all
     * the validation at the end.
     */
    public static final class CategorizedUrlValueBuilder extends CategorizedUrl.Builder {
        public String url;
        public long timestamp;
        public String eventGuid;
        public URLDeviceResponse response;
        public URLReportingReason reason;
        public List<Long> categories;
        public String policyGuid;
        public String userAgent;
        public Long endUserNotificationTimeout;
        public Double reputationScore;
        public String customerDenyListFeedGuid;
        public boolean cascading;
        /**
         * Bit 0x1 records that timestamp was set and bit 0x2 records that cascading was set,
         * because a primitive at its default value cannot be told apart from one that was never
         * set.
         */
        public byte initBits;

        @Override
        public final CategorizedUrl.Builder url(String url) {
            // A null url is rejected here, so a null url in build() can only mean the setter was
            // never called.
            if (url == null) {
                throw new NullPointerException("Null url");
            }
            this.url = url;
            return this;
        }

        @Override
        public final CategorizedUrl.Builder timestamp(long timestamp) {
            this.timestamp = timestamp;
            // Sets the flag even for 0, because 0 is a legitimate timestamp.
            this.initBits |= (byte) 0x1;
            return this;
        }

        @Override
        public final CategorizedUrl.Builder eventGuid(String eventGuid) {
            this.eventGuid = eventGuid;
            return this;
        }

        @Override
        public final CategorizedUrl.Builder response(URLDeviceResponse response) {
            if (response == null) {
                throw new NullPointerException("Null response");
            }
            this.response = response;
            return this;
        }

        @Override
        public final CategorizedUrl.Builder reason(URLReportingReason reason) {
            this.reason = reason;
            return this;
        }

        @Override
        public final CategorizedUrl.Builder categories(List<Long> categories) {
            this.categories = categories;
            return this;
        }

        @Override
        public final CategorizedUrl.Builder policyGuid(String policyGuid) {
            this.policyGuid = policyGuid;
            return this;
        }

        @Override
        public final CategorizedUrl.Builder userAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        @Override
        public final CategorizedUrl.Builder endUserNotificationTimeout(Long endUserNotificationTimeout) {
            this.endUserNotificationTimeout = endUserNotificationTimeout;
            return this;
        }

        @Override
        public final CategorizedUrl.Builder reputationScore(Double reputationScore) {
            this.reputationScore = reputationScore;
            return this;
        }

        @Override
        public final CategorizedUrl.Builder customerDenyListFeedGuid(String customerDenyListFeedGuid) {
            this.customerDenyListFeedGuid = customerDenyListFeedGuid;
            return this;
        }

        @Override
        public final CategorizedUrl.Builder cascading(boolean cascading) {
            this.cascading = cascading;
            // Sets the flag even for false, so an explicit false counts as provided.
            this.initBits |= (byte) 0x2;
            return this;
        }

        @Override
        public final CategorizedUrl build() {
            // 0x3 means both flag bits are set; together with the two non-null checks, every
            // required property is present.
            if (this.initBits == 0x3
                    && this.url != null
                    && this.response != null) {
                return new CategorizedUrlValue(
                        this.url,
                        this.timestamp,
                        this.eventGuid,
                        this.response,
                        this.reason,
                        this.categories,
                        this.policyGuid,
                        this.userAgent,
                        this.endUserNotificationTimeout,
                        this.reputationScore,
                        this.customerDenyListFeedGuid,
                        this.cascading);
            }
            // Lists each missing property, each name preceded by a space. For example, if only url
            // and timestamp were set, initBits is 0x1 and response is null, so the message ends
            // with " response cascading".
            StringBuilder missing = new StringBuilder();
            if (this.url == null) {
                missing.append(" url");
            }
            if ((this.initBits & 0x1) == 0) {
                missing.append(" timestamp");
            }
            if (this.response == null) {
                missing.append(" response");
            }
            if ((this.initBits & 0x2) == 0) {
                missing.append(" cascading");
            }
            throw new IllegalStateException("Missing required properties:" + missing);
        }
    }

}
