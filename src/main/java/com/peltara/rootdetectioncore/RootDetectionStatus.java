package com.peltara.rootdetectioncore;

import com.peltara.bluffdale.enums.AnomalousFirmwareClassification;

import java.util.Collections;
import java.util.List;

/**
 * What one detector published: its category and results, whether that category is secure, and
 * whether the device as a whole (every stored detection) is.
 */
public final class RootDetectionStatus {
    public enum Category {
        LOCAL_SCAN, NEWSROOM_FILE, NEWSROOM_CONFIGURATION, NEWSROOM_LIBRARY, PID_SCAN_DETECTION,
        PROC_ATTR_PREV_SCAN_DETECTION, PROC_AUDIT_SCAN_DETECTION, QUICK_PROC_AUDIT_SCAN_DETECTION,
        PROC_MEM_SCAN_DETECTION, PROC_MOUNT_SCAN_KERNEL_SU, PROP_SCAN_DETECTION, SLASH_DEV_SCAN_DETECTION,
        SU_PTY_SCAN_DETECTION, ISOLATED_PROCESS_MOUNT_POINT_DETECTION,
        SELINUX_DETECTION
    }

    private final Category category;
    private final List<String> results;
    private final boolean secure;
    private final boolean aggregateSecure;
    private final List<AnomalousFirmwareClassification> firmwareClassification;
    private final Long assessmentId;
    private final String guid;
    private final long detectedAt;

    private RootDetectionStatus(Builder b) {
        category = b.category;
        results = b.results == null ? Collections.<String>emptyList() : b.results;
        secure = b.secure;
        aggregateSecure = b.aggregateSecure;
        firmwareClassification = b.firmwareClassification == null
                ? Collections.<AnomalousFirmwareClassification>emptyList() : b.firmwareClassification;
        assessmentId = b.assessmentId;
        guid = b.guid;
        detectedAt = b.detectedAt;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Category getCategory() {
        return category;
    }

    public List<String> getResults() {
        return results;
    }

    public boolean isSecure() {
        return secure;
    }

    public boolean isAggregateSecure() {
        return aggregateSecure;
    }

    public List<AnomalousFirmwareClassification> getFirmwareClassification() {
        return firmwareClassification;
    }

    public Long getAssessmentId() {
        return assessmentId;
    }

    public String getGuid() {
        return guid;
    }

    public long getDetectedAt() {
        return detectedAt;
    }

    @Override
    public String toString() {
        return "RootDetectionStatus{category=" + category + ", secure=" + secure + ", aggregateSecure="
                + aggregateSecure + ", assessmentId=" + assessmentId + ", results=" + results.size() + '}';
    }

    public static final class Builder {
        private Category category;
        private List<String> results;
        private boolean secure = true;
        private boolean aggregateSecure = true;
        private List<AnomalousFirmwareClassification> firmwareClassification;
        private Long assessmentId;
        private String guid;
        private long detectedAt;

        public Builder category(Category category) {
            this.category = category;
            return this;
        }

        public Builder results(List<String> results) {
            this.results = results;
            return this;
        }

        public Builder secure(boolean secure) {
            this.secure = secure;
            return this;
        }

        public Builder aggregateSecure(boolean aggregateSecure) {
            this.aggregateSecure = aggregateSecure;
            return this;
        }

        public Builder firmwareClassification(List<AnomalousFirmwareClassification> classification) {
            this.firmwareClassification = classification;
            return this;
        }

        public Builder assessmentId(long assessmentId) {
            this.assessmentId = assessmentId;
            return this;
        }

        public Builder guid(String guid) {
            this.guid = guid;
            return this;
        }

        public Builder detectedAt(long detectedAt) {
            this.detectedAt = detectedAt;
            return this;
        }

        public RootDetectionStatus build() {
            return new RootDetectionStatus(this);
        }
    }
}
