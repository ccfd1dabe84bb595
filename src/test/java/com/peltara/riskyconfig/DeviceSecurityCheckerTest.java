package com.peltara.riskyconfig;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import com.peltara.riskyconfig.internal.DeviceSecurityChecker;
import com.peltara.riskyconfig.internal.RiskyConfigStatusProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The risky-config status read from the device settings (developer mode, USB debugging).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSecurityCheckerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private RiskyConfigStatus status() {
        return new RiskyConfigStatusProvider(new DeviceSecurityChecker(context)).getRiskyConfigStatus();
    }

    @Test
    public void developerModeAndUsbDebuggingSetInSettingsAreReported() {
        RiskyConfigStatus before = status();
        assertFalse(before.areDeveloperSettingsEnabled());
        assertFalse(before.isUsbDebuggingEnabled());

        // the checker reads them as secure settings (a device answers those from the global table;
        // Robolectric keeps the two tables apart)
        Settings.Secure.putInt(context.getContentResolver(), "development_settings_enabled", 1);
        Settings.Secure.putInt(context.getContentResolver(), "adb_enabled", 1);
        RiskyConfigStatus after = status();
        assertTrue(after.areDeveloperSettingsEnabled());
        assertTrue(after.isUsbDebuggingEnabled());
        // from Oreo on, sideloading is a per-app permission, not a setting
        assertFalse(after.canInstallNonMarketApps());
    }
}
