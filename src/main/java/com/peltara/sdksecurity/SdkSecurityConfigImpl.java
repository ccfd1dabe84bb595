/*
 * Value-style implementation of SdkSecurityConfig with four final fields. equals, hashCode and
 * toString are all derived from those four fields, so two configs built from equal sections
 * compare equal and hash alike. BuilderImpl holds mutable copies of the same four references until
 * build() passes them to the constructor; later setter calls do not touch an already built object,
 * though the nested configs themselves are shared references.
 */
package com.peltara.sdksecurity;

import com.peltara.sdkappsecurity.SdkAppSecurityConfig;
import com.peltara.sdkcoresecurity.SdkCoreSecurityConfig;
import com.peltara.sdkdevicesecurity.SdkDeviceSecurityConfig;
import com.peltara.sdknetworksecurity.SdkNetworkSecurityConfig;

public final class SdkSecurityConfigImpl extends SdkSecurityConfig {

    public final SdkCoreSecurityConfig coreSecurityConfig;

    public final SdkAppSecurityConfig appSecurityConfig;

    public final SdkDeviceSecurityConfig deviceSecurityConfig;

    public final SdkNetworkSecurityConfig networkSecurityConfig;

    public SdkSecurityConfigImpl(
            SdkCoreSecurityConfig coreSecurityConfig,
            SdkAppSecurityConfig appSecurityConfig,
            SdkDeviceSecurityConfig deviceSecurityConfig,
            SdkNetworkSecurityConfig networkSecurityConfig) {
        this.coreSecurityConfig = coreSecurityConfig;
        this.appSecurityConfig = appSecurityConfig;
        this.deviceSecurityConfig = deviceSecurityConfig;
        this.networkSecurityConfig = networkSecurityConfig;
    }

    @Override
    public SdkAppSecurityConfig getSdkAppSecurityConfig() {
        return appSecurityConfig;
    }

    @Override
    public SdkCoreSecurityConfig getSdkCoreSecurityConfig() {
        return coreSecurityConfig;
    }

    @Override
    public SdkDeviceSecurityConfig getSdkDeviceSecurityConfig() {
        return deviceSecurityConfig;
    }

    @Override
    public SdkNetworkSecurityConfig getSdkNetworkSecurityConfig() {
        return networkSecurityConfig;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Accepts any SdkSecurityConfig and reads the other side through its getters, so it can
        // compare equal to another implementation with matching sections.
        if (o instanceof SdkSecurityConfig) {
            SdkSecurityConfig that = (SdkSecurityConfig) o;
            // Each section is compared in the order core, app, device, network, and comparison
            // stops at the first mismatch; a null section matches only another null.
            return (this.coreSecurityConfig == null ?
                    that.getSdkCoreSecurityConfig() == null :
                    this.coreSecurityConfig.equals(that.getSdkCoreSecurityConfig()))
                    && (this.appSecurityConfig == null ?
                    that.getSdkAppSecurityConfig() == null :
                    this.appSecurityConfig.equals(that.getSdkAppSecurityConfig()))
                    && (this.deviceSecurityConfig == null ?
                    that.getSdkDeviceSecurityConfig() == null :
                    this.deviceSecurityConfig.equals(that.getSdkDeviceSecurityConfig()))
                    && (this.networkSecurityConfig == null ?
                    that.getSdkNetworkSecurityConfig() == null :
                    this.networkSecurityConfig.equals(that.getSdkNetworkSecurityConfig()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // For each field in turn, multiplies by 1000003 and XORs in that field's hash, with null
        // counting as 0; for example, a core config hashing to 5 gives 1000003 ^ 5 = 1000006 after
        // the first field. Int overflow simply wraps.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= (coreSecurityConfig == null) ? 0 : coreSecurityConfig.hashCode();
        h$ *= 1000003;
        h$ ^= (appSecurityConfig == null) ? 0 : appSecurityConfig.hashCode();
        h$ *= 1000003;
        h$ ^= (deviceSecurityConfig == null) ? 0 : deviceSecurityConfig.hashCode();
        h$ *= 1000003;
        h$ ^= (networkSecurityConfig == null) ? 0 : networkSecurityConfig.hashCode();
        return h$;
    }

    @Override
    public String toString() {
        // Labels use the getter-style names; null sections print as "null", and nested configs
        // print through their own toString.
        return "SdkSecurityConfig{"
                + "sdkCoreSecurityConfig=" + coreSecurityConfig + ", "
                + "sdkAppSecurityConfig=" + appSecurityConfig + ", "
                + "sdkDeviceSecurityConfig=" + deviceSecurityConfig + ", "
                + "sdkNetworkSecurityConfig=" + networkSecurityConfig
                + "}";
    }

    /**
     * All four fields start null. build() may be called repeatedly, and each call returns a new
     * instance from the current field values.
     */
    public static final class BuilderImpl extends Builder {

        public SdkCoreSecurityConfig coreSecurityConfig;

        public SdkAppSecurityConfig appSecurityConfig;

        public SdkDeviceSecurityConfig deviceSecurityConfig;

        public SdkNetworkSecurityConfig networkSecurityConfig;

        @Override
        public Builder sdkAppSecurityConfig(SdkAppSecurityConfig sdkAppSecurityConfig) {
            this.appSecurityConfig = sdkAppSecurityConfig;
            return this;
        }

        @Override
        public Builder sdkCoreSecurityConfig(SdkCoreSecurityConfig sdkCoreSecurityConfig) {
            this.coreSecurityConfig = sdkCoreSecurityConfig;
            return this;
        }

        @Override
        public Builder sdkDeviceSecurityConfig(SdkDeviceSecurityConfig config) {
            this.deviceSecurityConfig = config;
            return this;
        }

        @Override
        public Builder sdkNetworkSecurityConfig(SdkNetworkSecurityConfig config) {
            this.networkSecurityConfig = config;
            return this;
        }

        @Override
        public SdkSecurityConfig build() {
            // The constructor takes core first, which differs from the setter order, so a new
            // field must be added in the same position here and in the constructor.
            return new SdkSecurityConfigImpl(
                    coreSecurityConfig,
                    appSecurityConfig,
                    deviceSecurityConfig,
                    networkSecurityConfig);
        }

    }

}
