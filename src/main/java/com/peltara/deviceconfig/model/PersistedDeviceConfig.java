package com.peltara.deviceconfig.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.JsonNode;
import com.peltara.deviceconfig.persistence.DeviceConfigDataStore;

/**
 * A config whose key no module registered: its JSON is kept as it came.
 */
public class PersistedDeviceConfig extends BaseDeviceConfig<PersistedDeviceConfig.ConfigModel> {

    public PersistedDeviceConfig(DeviceConfigDataStore<ConfigModel> dataStore, String key) {
        super(dataStore, key, new ConfigModel(null));
    }

    public static class ConfigModel {
        @JsonValue
        public final JsonNode json;

        @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
        public ConfigModel(JsonNode json) {
            this.json = json;
        }
    }
}
