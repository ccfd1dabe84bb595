package com.peltara.riskyconfig;

/**
 * Value type of {@link RiskyConfigParams}.
 */
public final class RiskyConfigParamsValue extends RiskyConfigParams {
    public final RiskyConfigListener riskyConfigListener;
    public final boolean enableLocalDetection;
    public final long periodInMs;

    public RiskyConfigParamsValue(RiskyConfigListener riskyConfigListener, boolean enableLocalDetection, long periodInMs) {
        this.riskyConfigListener = riskyConfigListener;
        this.enableLocalDetection = enableLocalDetection;
        this.periodInMs = periodInMs;
    }

    @Override
    public RiskyConfigListener getRiskyConfigListener() {
        return riskyConfigListener;
    }

    @Override
    public boolean getEnableLocalDetection() {
        return enableLocalDetection;
    }

    @Override
    public long getPeriodInMs() {
        return periodInMs;
    }

    public static final class RiskyConfigParamsBuilder extends RiskyConfigParams.Builder {
        private RiskyConfigListener riskyConfigListener;
        private boolean enableLocalDetection;
        private long periodInMs;

        @Override
        public RiskyConfigParams.Builder riskyConfigListener(RiskyConfigListener s) {
            riskyConfigListener = s;
            return this;
        }

        @Override
        public RiskyConfigParams.Builder enableLocalDetection(boolean s) {
            enableLocalDetection = s;
            return this;
        }

        @Override
        public RiskyConfigParams.Builder periodInMs(long s) {
            periodInMs = s;
            return this;
        }

        @Override
        public RiskyConfigParamsValue createParams() {
            return new RiskyConfigParamsValue(riskyConfigListener, enableLocalDetection, periodInMs);
        }
    }
}
