/*
 * Binds the app security setting to the shared device config cache and store under the
 * "app_security" key. The only accessor, getEnabled, reads the enabled field of whatever getConfig
 * returns.
 */
package com.peltara.deviceconfig.model;

import com.peltara.commonplatform.AndroidComponent;
import com.peltara.commonplatform.Components;
import com.peltara.deviceconfig.persistence.DeviceConfigDataStore;

public class AppSecurityDeviceConfig extends BaseDeviceConfig<AppSecurityModel> {

    public static final String KEY = "app_security";

    /**
     * Fallback that getConfig returns when nothing is stored or decryption fails; it is never put
     * in the cache.
     */
    public static final AppSecurityModel defaultSettings = new AppSecurityModel(Boolean.TRUE);

    public AppSecurityDeviceConfig() {
        // Builds its own encrypted store from the Android context that Components provides.
        super(
                new DeviceConfigDataStore<AppSecurityModel>(
                        KEY, AppSecurityModel.class, Components.from(AndroidComponent.class).context()
                ),
                KEY, defaultSettings
        );
    }

    public AppSecurityDeviceConfig(DeviceConfigDataStore<AppSecurityModel> dataStore) {
        super(dataStore, KEY, defaultSettings);
    }

    public boolean getEnabled() {
        return getConfig().enabled;
    }
}
