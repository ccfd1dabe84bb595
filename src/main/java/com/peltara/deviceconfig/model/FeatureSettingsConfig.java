/*
 * Exposes eight boolean feature flags from a FeatureSettingsModel stored under "feature_settings".
 * Each getter calls getConfig on its own, so it goes through the shared lock, cache and store
 * fallback. Two getters called one after another can see different snapshots if a save evicts the
 * cache between them.
 */
package com.peltara.deviceconfig.model;

import com.peltara.commonplatform.AndroidComponent;
import com.peltara.commonplatform.Components;
import com.peltara.deviceconfig.persistence.DeviceConfigDataStore;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

public class FeatureSettingsConfig extends BaseDeviceConfig<FeatureSettingsModel> {
    public static final Logger settingsLogger = LoggerFactory.getLogger(FeatureSettingsConfig.class);

    public static final String KEY = "feature_settings";

    /**
     * All eight constructor arguments are false, so with nothing stored or after a decryption
     * failure every getter returns false.
     */
    public static final FeatureSettingsModel defaultSettings = new FeatureSettingsModel(
            false, false, false, false, false, false, false, false);

    public FeatureSettingsConfig() {
        super(
                new DeviceConfigDataStore<FeatureSettingsModel>(
                        KEY, FeatureSettingsModel.class, Components.from(AndroidComponent.class).context()
                ),
                KEY, defaultSettings
        );
    }

    /**
     * Uses a store supplied by the caller instead of building one from the Android context.
     */
    public FeatureSettingsConfig(DeviceConfigDataStore<FeatureSettingsModel> dataStore) {
        super(dataStore, KEY, defaultSettings);
    }

    public boolean getDeniedAppVisibility() {
        return getConfig().deniedAppVisibility;
    }

    public boolean getExtRootDetect() {
        return getConfig().extRootDetect;
    }

    public boolean getInviteRequiredActivation() {
        return getConfig().inviteRequiredActivation;
    }

    public boolean getLoadedLibraryCallback() {
        return getConfig().loadedLibraryCallback;
    }

    public boolean getSafeBrowsingEntitlement() {
        return getConfig().safeBrowsingEntitlement;
    }

    public boolean getSafeBrowsingPrivateIp() {
        return getConfig().safeBrowsingPrivateIp;
    }

    public boolean getSideloadRemediation() {
        // Like the other getters, this reads one field of the current snapshot and keeps no value
        // of its own.
        final boolean sideloadRemediation = getConfig().sideloadRemediation;
        return sideloadRemediation;
    }

    public boolean getUserEducationApps() {
        return getConfig().userEducationApps;
    }
}
