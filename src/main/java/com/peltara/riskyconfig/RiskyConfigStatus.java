package com.peltara.riskyconfig;

import java.util.List;

/**
 * The device settings that make up a risky configuration.
 */
public abstract class RiskyConfigStatus {
    public abstract List<String> adminPackages();

    public abstract boolean isDeviceEncryptionEnabled();

    public abstract boolean canInstallNonMarketApps();

    public abstract boolean areDeveloperSettingsEnabled();

    public abstract boolean isUsbDebuggingEnabled();

    public abstract boolean isScreenLockEnabled();

    public static Builder builder() {
        return new RiskyConfigStatusImpl.Builder();
    }

    public abstract static class Builder {
        public abstract Builder setAdminPackages(List<String> adminPackages);

        public abstract Builder setIsDeviceEncryptionEnabled(boolean enabled);

        public abstract Builder setCanInstallNonMarketApps(boolean enabled);

        public abstract Builder setAreDeveloperSettingsEnabled(boolean enabled);

        public abstract Builder setIsUsbDebuggingEnabled(boolean enabled);

        public abstract Builder setIsScreenLockEnabled(boolean enabled);

        public abstract RiskyConfigStatus build();
    }
}
