/*
 * Supplies the network security library with the MITM config and related settings, reading the
 * config from the shared MitmConfigStore. readMitmConfig fills the store lazily: it uses the
 * cached JSON if present, otherwise decrypts the stored preferences entry, then parses it and
 * keeps the result in the store's config field for later calls. Listener registration does nothing
 * here, the probing strategy is a fixed DefaultProbingStrategy, and debug mode follows the build
 * info.
 */
package com.peltara.safewifi.internal.config;

import android.content.Context;

import com.peltara.androidcommons.AndroidCommonsComponent;
import com.peltara.androidcommons.BuildInfo;
import com.peltara.androidcommons.LookoutException;
import com.peltara.commonplatform.Components;
import com.peltara.networksecurity.DefaultProbingStrategy;
import com.peltara.networksecurity.ProbingStrategy;
import com.peltara.networksecurity.deviceconfig.MitmConfig;
import com.peltara.networksecurity.deviceconfig.MitmConfigProvider;

import org.json.JSONException;

public class SafeWifiMitmConfigProvider implements MitmConfigProvider {

    public final BuildInfo buildInfo;

    public final ProbingStrategy probingStrategy;

    public final MitmConfigStore configStore;

    /**
     * Returns null when nothing is stored, decryption fails or parsing fails; once a parse
     * succeeds, later calls return the cached config without touching preferences.
     */
    @Override // com.peltara.networksecurity.deviceconfig.MitmConfigProvider
    public MitmConfig readMitmConfig() {
        MitmConfigStore mitmConfigStore = this.configStore;
        // Lazily load and parse the encrypted config cached in preferences
        if (mitmConfigStore.config == null) {
            String str = mitmConfigStore.configJson;
            if (str == null) {
                String encrypted = mitmConfigStore.preferences.getString("mitm_config_latest", null);
                if (encrypted != null) {
                    try {
                        str = mitmConfigStore.encryptor.decryptValue(encrypted);
                        mitmConfigStore.configJson = str;
                    } catch (LookoutException e2) {
                        mitmConfigStore.logger.error("[safe-wifi] Error decrypting mitm config. Did not get config.", e2);
                        str = null;
                    }
                } else {
                    str = null;
                }
            }
            // A parse failure leaves config null, so the next call repeats the decrypt-and-parse
            // attempt.
            if (str != null) {
                try {
                    mitmConfigStore.config = mitmConfigStore.parser.parse(str);
                    mitmConfigStore.logger.getClass();
                } catch (JSONException e2) {
                    mitmConfigStore.logger.error("[safe-wifi] Error parsing saved config.", e2);
                }
            }
        }
        VersionedMitmConfig config = mitmConfigStore.config;
        return config != null ? config.mitmConfig : null;
    }

    /**
     * Pulls build info from the component registry and shares the process-wide store, so this
     * provider sees configs saved by the download task.
     */
    public SafeWifiMitmConfigProvider(Context context) {
        this(((AndroidCommonsComponent) Components.from(AndroidCommonsComponent.class)).buildInfo(), new DefaultProbingStrategy(), MitmConfigStore.getInstance(context));
    }

    public SafeWifiMitmConfigProvider(BuildInfo buildInfo, DefaultProbingStrategy defaultProbingStrategy, MitmConfigStore mitmConfigStore) {
        this.buildInfo = buildInfo;
        this.probingStrategy = defaultProbingStrategy;
        this.configStore = mitmConfigStore;
    }

    /**
     * Registration is ignored, so callers are never notified of updates through this provider and
     * must call readMitmConfig again.
     */
    @Override // com.peltara.networksecurity.deviceconfig.MitmConfigProvider
    public void addUpdateListener(MitmConfigProvider.UpdateListener updateListener) {
    }

    @Override // com.peltara.networksecurity.deviceconfig.MitmConfigProvider
    public ProbingStrategy getProbingStrategy() {
        return this.probingStrategy;
    }

    /**
     * Always false, whatever the config says.
     */
    @Override // com.peltara.networksecurity.deviceconfig.MitmConfigProvider
    public boolean isBackChannelAllowed() {
        return false;
    }

    @Override // com.peltara.networksecurity.deviceconfig.MitmConfigProvider
    public boolean isDebugEnabled() {
        return this.buildInfo.isDebug();
    }

    @Override // com.peltara.networksecurity.deviceconfig.MitmConfigProvider
    public void removeAllUpdateListeners() {
    }
}
