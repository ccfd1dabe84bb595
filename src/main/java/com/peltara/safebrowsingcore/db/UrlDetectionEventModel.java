package com.peltara.safebrowsingcore.db;

import com.peltara.bluffdale.messages.safe_browsing.URLDeviceResponse;
import com.peltara.bluffdale.messages.safe_browsing.URLReportingReason;

import java.util.Date;

/** One stored URL detection: url, reason, response, policy, time, review state and threat. */
public final class UrlDetectionEventModel {
    private final String detectionUrl;
    private final URLReportingReason urlReportingReason;
    private final URLDeviceResponse urlDeviceResponse;
    private final String policyGuid;
    private final Date detectedAt;
    private final Boolean submittedForReview;
    private final String threatGuid;
    private final String severity;
    private final Double reputationScore;
    private final String customerDenyListFeedGuid;

    private UrlDetectionEventModel(Builder b) {
        detectionUrl = b.detectionUrl;
        urlReportingReason = b.urlReportingReason;
        urlDeviceResponse = b.urlDeviceResponse;
        policyGuid = b.policyGuid;
        detectedAt = b.detectedAt != null ? b.detectedAt : new Date();
        submittedForReview = b.submittedForReview;
        threatGuid = b.threatGuid;
        severity = b.severity;
        reputationScore = b.reputationScore;
        customerDenyListFeedGuid = b.customerDenyListFeedGuid;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(UrlDetectionEventModel m) {
        return builder().detectionUrl(m.detectionUrl).urlReportingReason(m.urlReportingReason)
                .urlDeviceResponse(m.urlDeviceResponse).policyGuid(m.policyGuid).detectedAt(m.detectedAt)
                .submittedForReview(m.submittedForReview).threatGuid(m.threatGuid).severity(m.severity)
                .reputationScore(m.reputationScore).customerDenyListFeedGuid(m.customerDenyListFeedGuid);
    }

    public String getDetectionUrl() {
        return detectionUrl;
    }

    public URLReportingReason getUrlReportingReason() {
        return urlReportingReason;
    }

    public URLDeviceResponse getUrlDeviceResponse() {
        return urlDeviceResponse;
    }

    public String getPolicyGuid() {
        return policyGuid;
    }

    /** When it was detected; the time of building unless set. */
    public Date getDetectedAt() {
        return detectedAt;
    }

    public Boolean getSubmittedForReview() {
        return submittedForReview;
    }

    public String getThreatGuid() {
        return threatGuid;
    }

    public String getSeverity() {
        return severity;
    }

    public Double getReputationScore() {
        return reputationScore;
    }

    public String getCustomerDenyListFeedGuid() {
        return customerDenyListFeedGuid;
    }

    public static final class Builder {
        private String detectionUrl;
        private URLReportingReason urlReportingReason;
        private URLDeviceResponse urlDeviceResponse;
        private String policyGuid;
        private Date detectedAt;
        private Boolean submittedForReview = false;
        private String threatGuid;
        private String severity;
        private Double reputationScore;
        private String customerDenyListFeedGuid;

        public Builder detectionUrl(String detectionUrl) {
            this.detectionUrl = detectionUrl;
            return this;
        }

        public Builder urlReportingReason(URLReportingReason urlReportingReason) {
            this.urlReportingReason = urlReportingReason;
            return this;
        }

        public Builder urlDeviceResponse(URLDeviceResponse urlDeviceResponse) {
            this.urlDeviceResponse = urlDeviceResponse;
            return this;
        }

        public Builder policyGuid(String policyGuid) {
            this.policyGuid = policyGuid;
            return this;
        }

        public Builder detectedAt(Date detectedAt) {
            this.detectedAt = detectedAt;
            return this;
        }

        public Builder submittedForReview(Boolean submittedForReview) {
            this.submittedForReview = submittedForReview;
            return this;
        }

        public Builder threatGuid(String threatGuid) {
            this.threatGuid = threatGuid;
            return this;
        }

        public Builder severity(String severity) {
            this.severity = severity;
            return this;
        }

        public Builder reputationScore(Double reputationScore) {
            this.reputationScore = reputationScore;
            return this;
        }

        public Builder customerDenyListFeedGuid(String customerDenyListFeedGuid) {
            this.customerDenyListFeedGuid = customerDenyListFeedGuid;
            return this;
        }

        public UrlDetectionEventModel build() {
            return new UrlDetectionEventModel(this);
        }
    }
}
