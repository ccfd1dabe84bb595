/*
 * Groups the optional configs for the core, app, device and network modules behind abstract
 * getters. builder() hands out SdkSecurityConfigImpl.BuilderImpl, whose setters return the builder
 * for chaining; build() packs the values into an immutable-field instance. Any section that was
 * never set reads back as null.
 */
package com.peltara.sdksecurity;

import com.peltara.sdkappsecurity.SdkAppSecurityConfig;
import com.peltara.sdkcoresecurity.SdkCoreSecurityConfig;
import com.peltara.sdkdevicesecurity.SdkDeviceSecurityConfig;
import com.peltara.sdknetworksecurity.SdkNetworkSecurityConfig;

/**
 * The configuration object holds individual configuration for multiple modules.
 *
 */
public abstract class SdkSecurityConfig {

    public abstract SdkAppSecurityConfig getSdkAppSecurityConfig();

    public abstract SdkCoreSecurityConfig getSdkCoreSecurityConfig();

    public abstract SdkDeviceSecurityConfig getSdkDeviceSecurityConfig();

    public abstract SdkNetworkSecurityConfig getSdkNetworkSecurityConfig();

    public static Builder builder() {
        return new SdkSecurityConfigImpl.BuilderImpl();
    }

    /**
     * Every setter returns the builder itself, so calls can be chained and a later call for the
     * same section replaces the earlier value.
     */
    public abstract static class Builder {

        public abstract Builder sdkAppSecurityConfig(SdkAppSecurityConfig sdkAppSecurityConfig);

        public abstract Builder sdkCoreSecurityConfig(SdkCoreSecurityConfig sdkCoreSecurityConfig);

        public abstract Builder sdkDeviceSecurityConfig(SdkDeviceSecurityConfig config);

        public abstract Builder sdkNetworkSecurityConfig(SdkNetworkSecurityConfig config);

        public abstract SdkSecurityConfig build();

    }

}
