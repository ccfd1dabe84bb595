package com.peltara.commonsecurity.runtime;

/**
 * Runtime switches: the debug screen's settings count only where runtime config is enabled
 * (debug builds); elsewhere every feature is on.
 */
public class RuntimeConfig {
    public final RuntimeConfigDataStore dataStore;
    public final boolean runtimeConfigEnabled;

    public RuntimeConfig(RuntimeConfigDataStore dataStore, boolean runtimeConfigEnabled) {
        this.dataStore = dataStore;
        this.runtimeConfigEnabled = runtimeConfigEnabled;
    }

    public boolean isRuntimeConfigEnabled() {
        return runtimeConfigEnabled;
    }

    public boolean isCloudScanEnabled() {
        return isEnabled(RuntimeConfigDataStore.FEATURE_TYPE.CLOUD_SCAN);
    }

    public boolean isWhiteListEnabled() {
        return isEnabled(RuntimeConfigDataStore.FEATURE_TYPE.WHITE_LIST);
    }

    public boolean isOtaEnabled() {
        return isEnabled(RuntimeConfigDataStore.FEATURE_TYPE.OTA);
    }

    private boolean isEnabled(RuntimeConfigDataStore.FEATURE_TYPE type) {
        return !runtimeConfigEnabled || dataStore.isFeatureEnabled(type);
    }
}
