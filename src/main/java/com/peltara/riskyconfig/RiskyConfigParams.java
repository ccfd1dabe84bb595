package com.peltara.riskyconfig;

/**
 * Parameters for detecting risky configurations of the device.
 */
public abstract class RiskyConfigParams {
    /**
     * Returns the risky config listener used to handle the response
     *
     * @return RiskyConfigListener interface
     */
    public abstract RiskyConfigListener getRiskyConfigListener();

    /**
     * True if local detection is enabled
     *
     * @return local detection boolean
     */
    public abstract boolean getEnableLocalDetection();

    /**
     * Return the periodic query rate in milliseconds
     *
     * @return Period millisecond
     */
    public abstract long getPeriodInMs();

    /**
     * New instance of param builder with default values
     *
     * @return Builder object
     */
    public static Builder builder() {
        // The listener has no default and must be set by the caller.
        return new RiskyConfigParamsValue.RiskyConfigParamsBuilder()
                .periodInMs(0)
                .enableLocalDetection(false);
    }

    /**
     * Builder pattern
     */
    public abstract static class Builder {

        /**
         * Sets {@link RiskyConfigListener} to be notified with relevant {@link RiskyConfigStatus}
         */
        public abstract Builder riskyConfigListener(RiskyConfigListener s);

        /**
         * Set to local detection param
         */
        public abstract Builder enableLocalDetection(boolean s);

        /**
         * Set the period param
         */
        public abstract Builder periodInMs(long s);

        public abstract RiskyConfigParamsValue createParams();

        public RiskyConfigParams build() {
            RiskyConfigParamsValue params = createParams();
            // 0 means no period and skips the minimum; any other value below 900000 ms (15 * 60 *
            // 1000), including negatives, throws. For example, 600000 (10 minutes) is rejected.
            if (params.periodInMs != 0 && params.periodInMs < 15 * 60 * 1000) {
                throw new IllegalArgumentException(
                        "[RiskyConfig]: Period must be greater than or equal to 15 minutes");
            }
            return params;
        }
    }
}
