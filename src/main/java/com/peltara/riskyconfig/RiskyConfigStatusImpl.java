/*
 * Holds one result of a device's risky-configuration check: a list of admin packages and five
 * boolean flags, each exposed through an accessor. equals, hashCode and toString all cover the
 * same six values, and equals accepts any RiskyConfigStatus through its accessors. The nested
 * Builder records which flags were set in a bitmask. It builds only when all five flags and a
 * non-null list are present, and otherwise throws naming each missing property.
 */
package com.peltara.riskyconfig;

import java.util.List;

public final class RiskyConfigStatusImpl extends RiskyConfigStatus {
    public final List<String> adminPackageList;
    public final boolean deviceEncryptionEnabled;
    public final boolean canInstallNonMarketApps;
    public final boolean developerSettingsEnabled;
    public final boolean usbDebuggingEnabled;
    public final boolean screenLockEnabled;

    /**
     * The list is stored as given, not copied, and is not null-checked here; the Builder rejects
     * null, while equals and hashCode call methods on it.
     */
    public RiskyConfigStatusImpl(
            List<String> adminPackages,
            boolean isDeviceEncryptionEnabled,
            boolean canInstallNonMarketApps,
            boolean areDeveloperSettingsEnabled,
            boolean isUsbDebuggingEnabled,
            boolean isScreenLockEnabled) {
        this.adminPackageList = adminPackages;
        this.deviceEncryptionEnabled = isDeviceEncryptionEnabled;
        this.canInstallNonMarketApps = canInstallNonMarketApps;
        this.developerSettingsEnabled = areDeveloperSettingsEnabled;
        this.usbDebuggingEnabled = isUsbDebuggingEnabled;
        this.screenLockEnabled = isScreenLockEnabled;
    }

    @Override
    public List<String> adminPackages() {
        return adminPackageList;
    }

    @Override
    public boolean isDeviceEncryptionEnabled() {
        return deviceEncryptionEnabled;
    }

    @Override
    public boolean canInstallNonMarketApps() {
        return canInstallNonMarketApps;
    }

    @Override
    public boolean areDeveloperSettingsEnabled() {
        return developerSettingsEnabled;
    }

    @Override
    public boolean isUsbDebuggingEnabled() {
        return usbDebuggingEnabled;
    }

    @Override
    public boolean isScreenLockEnabled() {
        return screenLockEnabled;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        // Matching goes through the interface accessors, so an equal-valued status from another
        // RiskyConfigStatus class compares equal. The list must match element by element in the
        // same order, as List.equals requires.
        if (o instanceof RiskyConfigStatus) {
            RiskyConfigStatus that = (RiskyConfigStatus) o;
            return
                    (this.adminPackageList.equals(that.adminPackages()))
                            && (this.deviceEncryptionEnabled == that.isDeviceEncryptionEnabled())
                            && (this.canInstallNonMarketApps == that.canInstallNonMarketApps())
                            && (this.developerSettingsEnabled == that.areDeveloperSettingsEnabled())
                            && (this.usbDebuggingEnabled == that.isUsbDebuggingEnabled())
                            && (this.screenLockEnabled == that.isScreenLockEnabled());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Starts at 1 and, for each field in equals order, multiplies by 1000003 and XORs in the
        // field's hash, with int overflow wrapping. Booleans contribute 1231 or 1237, as
        // Boolean.hashCode does. For an empty list, whose hash is 1, the first two steps give
        // 1000003 ^ 1 = 1000002.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= adminPackageList.hashCode();
        h$ *= 1000003;
        h$ ^= deviceEncryptionEnabled ? 1231 : 1237;
        h$ *= 1000003;
        h$ ^= canInstallNonMarketApps ? 1231 : 1237;
        h$ *= 1000003;
        h$ ^= developerSettingsEnabled ? 1231 : 1237;
        h$ *= 1000003;
        h$ ^= usbDebuggingEnabled ? 1231 : 1237;
        h$ *= 1000003;
        h$ ^= screenLockEnabled ? 1231 : 1237;
        return h$;
    }

    @Override
    public String toString() {
        // Labels each value with its accessor name, e.g. RiskyConfigStatus{adminPackages=[],
        // isDeviceEncryptionEnabled=false, ...}.
        return "RiskyConfigStatus{"
                + "adminPackages=" + adminPackageList + ", "
                + "isDeviceEncryptionEnabled=" + deviceEncryptionEnabled + ", "
                + "canInstallNonMarketApps=" + canInstallNonMarketApps + ", "
                + "areDeveloperSettingsEnabled=" + developerSettingsEnabled + ", "
                + "isUsbDebuggingEnabled=" + usbDebuggingEnabled + ", "
                + "isScreenLockEnabled=" + screenLockEnabled
                + "}";
    }

    /**
     * Setters may be called in any order and more than once; the last value wins and the flag bit
     * stays set.
     */
    public static final class Builder extends RiskyConfigStatus.Builder {
        public List<String> adminPackageList;
        public boolean deviceEncryptionEnabled;
        public boolean canInstallNonMarketApps;
        public boolean developerSettingsEnabled;
        public boolean usbDebuggingEnabled;
        public boolean screenLockEnabled;
        // bit per boolean property that has been set
        public byte setFlags;

        @Override
        public RiskyConfigStatus.Builder setAdminPackages(List<String> adminPackages) {
            // Null is refused at once, so the list needs no bit in setFlags: non-null means it was
            // set.
            if (adminPackages == null) {
                throw new NullPointerException("Null adminPackages");
            }
            this.adminPackageList = adminPackages;
            return this;
        }

        @Override
        public RiskyConfigStatus.Builder setIsDeviceEncryptionEnabled(boolean isDeviceEncryptionEnabled) {
            this.deviceEncryptionEnabled = isDeviceEncryptionEnabled;
            // Each boolean setter ORs in its own bit, 1, 2, 4, 8 or 16, so the five together make
            // 31. A false value counts as set, because only the bit is checked.
            setFlags |= 1;
            return this;
        }

        @Override
        public RiskyConfigStatus.Builder setCanInstallNonMarketApps(boolean canInstallNonMarketApps) {
            this.canInstallNonMarketApps = canInstallNonMarketApps;
            setFlags |= 2;
            return this;
        }

        @Override
        public RiskyConfigStatus.Builder setAreDeveloperSettingsEnabled(boolean areDeveloperSettingsEnabled) {
            this.developerSettingsEnabled = areDeveloperSettingsEnabled;
            setFlags |= 4;
            return this;
        }

        @Override
        public RiskyConfigStatus.Builder setIsUsbDebuggingEnabled(boolean isUsbDebuggingEnabled) {
            this.usbDebuggingEnabled = isUsbDebuggingEnabled;
            setFlags |= 8;
            return this;
        }

        @Override
        public RiskyConfigStatus.Builder setIsScreenLockEnabled(boolean isScreenLockEnabled) {
            this.screenLockEnabled = isScreenLockEnabled;
            setFlags |= 16;
            return this;
        }

        @Override
        public RiskyConfigStatus build() {
            // 31 means all five bits are set. Example: setting only encryption and screen lock
            // gives 1 | 16 = 17, so this check fails and the code below reports the rest.
            if (setFlags == 31 &&
                    adminPackageList != null) {
                return new RiskyConfigStatusImpl(
                        this.adminPackageList,
                        this.deviceEncryptionEnabled,
                        this.canInstallNonMarketApps,
                        this.developerSettingsEnabled,
                        this.usbDebuggingEnabled,
                        this.screenLockEnabled);
            }
            // Names are appended in a fixed order, each with a leading space. For the case above
            // with no list, the message is "Missing required properties: adminPackages
            // canInstallNonMarketApps areDeveloperSettingsEnabled isUsbDebuggingEnabled".
            StringBuilder missing = new StringBuilder();
            if (adminPackageList == null) {
                missing.append(" adminPackages");
            }
            if ((setFlags & 1 ) == 0) {
                missing.append(" isDeviceEncryptionEnabled");
            }
            if ((setFlags & 2) == 0) {
                missing.append(" canInstallNonMarketApps");
            }
            if ((setFlags & 4) == 0) {
                missing.append(" areDeveloperSettingsEnabled");
            }
            if ((setFlags & 8) == 0) {
                missing.append(" isUsbDebuggingEnabled");
            }
            if ((setFlags & 16) == 0) {
                missing.append(" isScreenLockEnabled");
            }
            throw new IllegalStateException("Missing required properties:" + missing);
        }
    }
}
