/*
 * Defines the registration configuration as abstract getters plus a matching abstract builder.
 * builder() returns the concrete builder already filled with defaults: region US, STANDARD mode,
 * an empty external identifier, an empty additional-identifier map and a default retry config.
 * Callers therefore override only what they need, and build() on that builder never fails for a
 * missing property.
 */
package com.peltara.sdkcoresecurity;

import com.peltara.sdkcoresecurity.SdkCoreSecurity.SdkRegion;

import java.util.Collections;
import java.util.Map;

/**
 * Configuration used by the Sdk Core for registration
 */
@SuppressWarnings("checkstyle:HiddenField")
public abstract class SdkCoreSecurityConfig {
    public enum OperationalMode {
        STANDARD,
        CONTINUOUS
    }

    public static final SdkRegion SDK_REGION_DEFAULT = SdkRegion.US;
    public static final OperationalMode OPERATIONAL_MODE_DEFAULT = OperationalMode.STANDARD;
    public static final String EXTERNAL_IDENTIFIER_DEFAULT = "";

    public abstract SdkRegistrationRetryConfig getSdkRegistrationRetryConfig();
    public abstract String getExternalIdentifier();
    public abstract OperationalMode getOperationalMode();
    public abstract SdkRegion getSdkRegion();
    public abstract Map<String, String> getAdditionalIdentifiers ();


    public static abstract class Builder {
        public abstract Builder sdkRegistrationRetryConfig(final SdkRegistrationRetryConfig config);

        public abstract Builder externalIdentifier(final String id);

        public abstract Builder operationalMode(final OperationalMode mode);

        public abstract Builder sdkRegion(final SdkRegion region);

        public abstract Builder additionalIdentifiers(final Map<String, String> keyValuePairs);

        public abstract SdkCoreSecurityConfig build();
    }

    /**
     * Every property is set here, so the fluent setters only replace defaults. Passing null to any
     * of them throws NullPointerException from the concrete builder instead of reverting to the
     * default.
     */
    public static Builder builder() {
        return new SdkCoreSecurityConfigValue.ConfigBuilder()
                .sdkRegistrationRetryConfig(SdkRegistrationRetryConfig.builder().build())
                .externalIdentifier(EXTERNAL_IDENTIFIER_DEFAULT)
                .operationalMode(OPERATIONAL_MODE_DEFAULT)
                .sdkRegion(SDK_REGION_DEFAULT)
                .additionalIdentifiers(Collections.<String, String>emptyMap());
    }
}
