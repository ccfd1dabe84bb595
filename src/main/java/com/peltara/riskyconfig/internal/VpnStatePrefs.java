/*
 * Keeps VPN-state bookkeeping in the risky_config_prefs shared preferences: the time of the last
 * VPN state change and the string form of the last saved state. RiskyConfigObserver stamps the
 * time on conflict events and compares the saved state on resolution. Both writes use apply, so
 * they return before the data reaches disk.
 */
package com.peltara.riskyconfig.internal;

import android.content.SharedPreferences;

import com.peltara.androidcommons.AndroidCommonsComponent;
import com.peltara.androidcommons.wrappers.SystemWrapper;
import com.peltara.bluffdale.enums.SettingState;
import com.peltara.commonplatform.Components;

public final class VpnStatePrefs {
    public final SharedPreferences preferences;
    public final SystemWrapper systemWrapper;

    public VpnStatePrefs() {
        // Mode 0 opens the preferences file as private to the app.
        this(Components.from(AndroidCommonsComponent.class).context().getSharedPreferences("risky_config_prefs", 0), Components.from(AndroidCommonsComponent.class).systemWrapper());
    }

    public VpnStatePrefs(SharedPreferences sharedPreferences, SystemWrapper systemWrapper) {
        this.preferences = sharedPreferences;
        this.systemWrapper = systemWrapper;
    }

    public void markVpnStateChanged() {
        this.preferences.edit().putLong("external_vpn_state_changed_time", this.systemWrapper.currentTimeMillis()).apply();
    }

    public void saveVpnState(SettingState settingState) {
        // String.valueOf stores a null state as the string "null".
        this.preferences.edit().putString("current_external_vpn_state", String.valueOf(settingState)).apply();
    }
}
