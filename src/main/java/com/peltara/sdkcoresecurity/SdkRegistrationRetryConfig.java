package com.peltara.sdkcoresecurity;

/**
 * Whether a failed registration is retried, and how often at most.
 */
public final class SdkRegistrationRetryConfig {

    private final boolean doesPerformRetries;
    private final int maximumRetryCount;

    private SdkRegistrationRetryConfig(boolean doesPerformRetries, int maximumRetryCount) {
        this.doesPerformRetries = doesPerformRetries;
        this.maximumRetryCount = maximumRetryCount;
    }

    public boolean getDoesPerformRetries() {
        return doesPerformRetries;
    }

    public int getMaximumRetryCount() {
        return maximumRetryCount;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SdkRegistrationRetryConfig)) {
            return false;
        }
        SdkRegistrationRetryConfig that = (SdkRegistrationRetryConfig) o;
        return doesPerformRetries == that.doesPerformRetries && maximumRetryCount == that.maximumRetryCount;
    }

    @Override
    public int hashCode() {
        return (doesPerformRetries ? 1231 : 1237) * 1000003 ^ maximumRetryCount;
    }

    /**
     * Retries are off and the maximum count is 10 unless set, as in SdkRegistrationRetryConfigStore.
     */
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private boolean doesPerformRetries;
        private int maximumRetryCount = 10;

        public Builder doesPerformRetries(boolean doesPerformRetries) {
            this.doesPerformRetries = doesPerformRetries;
            return this;
        }

        public Builder maximumRetryCount(int maximumRetryCount) {
            this.maximumRetryCount = maximumRetryCount;
            return this;
        }

        public SdkRegistrationRetryConfig build() {
            return new SdkRegistrationRetryConfig(doesPerformRetries, maximumRetryCount);
        }
    }
}
