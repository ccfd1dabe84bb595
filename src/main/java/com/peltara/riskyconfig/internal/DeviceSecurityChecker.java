/*
 * Collects a snapshot of risky device settings: device-admin packages, storage encryption, screen
 * lock, developer options, USB debugging and installs from unknown sources. The factory chooses
 * one DeviceSecurity implementation by API level when the checker is constructed. buildStatus then
 * merges that implementation's answers with DevicePolicyManager queries into one
 * RiskyConfigStatus. Every settings lookup goes through SecureSettingReader, where a value counts
 * as on only when it reads exactly 1. The ARC feature flag is read only by the Context
 * constructor, so with the other constructor it stays false.
 */
package com.peltara.riskyconfig.internal;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;

import com.peltara.androidcommons.util.AndroidVersionUtils;
import com.peltara.riskyconfig.RiskyConfigStatus;

import java.util.ArrayList;
import java.util.List;

public final class DeviceSecurityChecker {
    public final DevicePolicyManager devicePolicyManager;
    public final DeviceSecurity security;
    /**
     * Set only by the Context constructor from a system-feature check; when true, buildStatus
     * reports the screen lock as enabled without asking the DeviceSecurity implementation.
     */
    public boolean arcDevice;

    public static final class DeviceSecurityFactory {
        public final KeyguardManager keyguardManager;
        public final AndroidVersionUtils versionUtils;
        public final SecureSettingReader secureSettings;

        public DeviceSecurityFactory(KeyguardManager keyguardManager, AndroidVersionUtils androidVersionUtils, SecureSettingReader secureSettingReader) {
            this.keyguardManager = keyguardManager;
            this.versionUtils = androidVersionUtils;
            this.secureSettings = secureSettingReader;
        }

        public DeviceSecurityFactory(Context context) {
            this((KeyguardManager) context.getSystemService("keyguard"), new AndroidVersionUtils(), new SecureSettingReader(context));
        }

        /**
         * API 17 and above get the modern implementation, and anything lower gets the legacy one,
         * so a device on API 16 is checked only through keyguard and secure settings.
         */
        public DeviceSecurity createSecurity() {
            if (this.versionUtils.isVersionAndAbove(17)) {
                return new ModernDeviceSecurity(this.keyguardManager, this.versionUtils, this.secureSettings);
            }
            return new LegacyDeviceSecurity(this.keyguardManager, this.secureSettings);
        }
    }

    /**
     * Four boolean checks, each mapped by buildStatus onto one field of the status.
     */
    public interface DeviceSecurity {
        boolean isDeviceSecure();

        boolean isDeveloperSettingsEnabled();

        boolean isUsbDebuggingEnabled();

        boolean canInstallNonMarketApps();
    }

    public static final class LegacyDeviceSecurity implements DeviceSecurity {
        public final KeyguardManager keyguardManager;
        public final SecureSettingReader secureSettings;

        public LegacyDeviceSecurity(KeyguardManager keyguardManager, SecureSettingReader secureSettingReader) {
            this.keyguardManager = keyguardManager;
            this.secureSettings = secureSettingReader;
        }

        @Override // com.peltara.riskyconfig.internal.DeviceSecurityChecker.DeviceSecurity
        public boolean isDeviceSecure() {
            // The lock counts as on when the keyguard reports itself secure or when the
            // lock_pattern_autolock setting reads 1.
            return this.keyguardManager.isKeyguardSecure() || this.secureSettings.isSettingEnabled("lock_pattern_autolock");
        }

        @Override // com.peltara.riskyconfig.internal.DeviceSecurityChecker.DeviceSecurity
        public boolean isDeveloperSettingsEnabled() {
            return this.secureSettings.isSettingEnabled("development_settings_enabled");
        }

        @Override // com.peltara.riskyconfig.internal.DeviceSecurityChecker.DeviceSecurity
        public boolean isUsbDebuggingEnabled() {
            return this.secureSettings.isSettingEnabled("adb_enabled");
        }

        @Override // com.peltara.riskyconfig.internal.DeviceSecurityChecker.DeviceSecurity
        public boolean canInstallNonMarketApps() {
            return this.secureSettings.isSettingEnabled("install_non_market_apps");
        }
    }

    public static final class ModernDeviceSecurity implements DeviceSecurity {
        public final AndroidVersionUtils versionUtils;
        public final KeyguardManager keyguardManager;
        public final SecureSettingReader secureSettings;

        public ModernDeviceSecurity(KeyguardManager keyguardManager, AndroidVersionUtils androidVersionUtils, SecureSettingReader secureSettingReader) {
            this.versionUtils = androidVersionUtils;
            this.keyguardManager = keyguardManager;
            this.secureSettings = secureSettingReader;
        }

        @Override // com.peltara.riskyconfig.internal.DeviceSecurityChecker.DeviceSecurity
        public boolean isDeviceSecure() {
            // From API 23 the keyguard's own isDeviceSecure answer decides alone; API 17 to 22 use
            // the same keyguard-or-setting test as the legacy class.
            if (this.versionUtils.isVersionAndAbove(23)) {
                return this.keyguardManager.isDeviceSecure();
            }
            return this.keyguardManager.isKeyguardSecure() || this.secureSettings.isSettingEnabled("lock_pattern_autolock");
        }

        @Override // com.peltara.riskyconfig.internal.DeviceSecurityChecker.DeviceSecurity
        public boolean isDeveloperSettingsEnabled() {
            return this.secureSettings.isSettingEnabled("development_settings_enabled");
        }

        @Override // com.peltara.riskyconfig.internal.DeviceSecurityChecker.DeviceSecurity
        public boolean isUsbDebuggingEnabled() {
            return this.secureSettings.isSettingEnabled("adb_enabled");
        }

        @Override // com.peltara.riskyconfig.internal.DeviceSecurityChecker.DeviceSecurity
        public boolean canInstallNonMarketApps() {
            // On Oreo and above this returns false without reading the setting; below Oreo the
            // setting must read 1.
            return !this.versionUtils.isOreoAndAbove() && this.secureSettings.isSettingEnabled("install_non_market_apps");
        }
    }

    public static final class SecureSettingReader {
        public final Context context;

        public SecureSettingReader(Context context) {
            this.context = context;
        }

        /**
         * A missing setting falls back to 0 and yields false, and so does any value other than 1,
         * for example 2.
         */
        public boolean isSettingEnabled(String str) {
            return Settings.Secure.getInt(this.context.getContentResolver(), str, 0) == 1;
        }
    }

    /**
     * The security implementation is chosen once here, so the version checks do not run again on
     * each buildStatus call; arcDevice keeps its default of false on this path.
     */
    public DeviceSecurityChecker(DevicePolicyManager devicePolicyManager, DeviceSecurityFactory deviceSecurityFactory) {
        this.devicePolicyManager = devicePolicyManager;
        this.security = deviceSecurityFactory.createSecurity();
    }

    public DeviceSecurityChecker(Context context) {
        this((DevicePolicyManager) context.getSystemService("device_policy"), new DeviceSecurityFactory(context));
        this.arcDevice = context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
    }

    public RiskyConfigStatus buildStatus() {
        ArrayList<String> arrayList = new ArrayList<>();
        // Null when no admins are active, in which case the admin list stays empty; a package with
        // two active admin components appears twice.
        List<ComponentName> activeAdmins = this.devicePolicyManager.getActiveAdmins();
        if (activeAdmins != null) {
            for (ComponentName componentName : activeAdmins) {
                arrayList.add(componentName.getPackageName());
            }
        }
        // Encryption is reported as off for status 0 or 1 (DevicePolicyManager's unsupported and
        // inactive codes) and as on for any other value, for example 3. On an ARC device the
        // screen-lock expression short-circuits, so isDeviceSecure is not called.
        return RiskyConfigStatus.builder().setAdminPackages(arrayList).setIsDeviceEncryptionEnabled((this.devicePolicyManager.getStorageEncryptionStatus() == 1 || this.devicePolicyManager.getStorageEncryptionStatus() == 0) ? false : true).setCanInstallNonMarketApps(this.security.canInstallNonMarketApps()).setAreDeveloperSettingsEnabled(this.security.isDeveloperSettingsEnabled()).setIsUsbDebuggingEnabled(this.security.isUsbDebuggingEnabled()).setIsScreenLockEnabled(this.arcDevice || this.security.isDeviceSecure()).build();
    }
}
