/*
 * Keeps the version, client version and config count under "internal_meta_data". getModel and
 * saveModel only delegate to the cached read and the lock-guarded save. This is the key whose
 * cache entry BaseDeviceConfig.clearConfigOnFailure evicts when any config fails to decrypt.
 * MetaDataModel reads and writes the same snake_case JSON names, so a saved model parses back to
 * equal values.
 */
package com.peltara.deviceconfig.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.peltara.commonplatform.AndroidComponent;
import com.peltara.commonplatform.Components;
import com.peltara.deviceconfig.persistence.DeviceConfigDataStore;

import net.jcip.annotations.Immutable;

public class MetaDataConfig extends BaseDeviceConfig<MetaDataConfig.MetaDataModel> {

    public static final String KEY = "internal_meta_data";

    /**
     * -1 matches what the model constructor stores for each missing field, so "nothing stored" and
     * "fields absent" look the same.
     */
    public static final MetaDataModel defaultModel = new MetaDataModel(-1, -1, -1);

    public MetaDataConfig() {
        super(
                new DeviceConfigDataStore<MetaDataModel>(KEY, MetaDataModel.class,
                        Components.from(AndroidComponent.class).context()
                ),
                KEY, defaultModel
        );
    }

    public MetaDataConfig(DeviceConfigDataStore<MetaDataModel> dataStore) {
        super(dataStore, KEY, defaultModel);
    }

    public MetaDataModel getModel() {
        return getConfig();
    }

    /**
     * Returns false if serialization or the store write fails; in either case the cached entry has
     * already been evicted.
     */
    public boolean saveModel(MetaDataModel model) {
        return save(model);
    }

    @Immutable
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class MetaDataModel {
        public final int mVersion;
        public final int mClientVersion;
        public final int mNumConfigs;

        @JsonCreator
        public MetaDataModel(
                @JsonProperty("version") Integer version,
                @JsonProperty("client_version") Integer clientVersion,
                @JsonProperty("num_configs") Integer numConfigs
        ) {
            // Boxed parameters let an absent field arrive as null, which maps to -1; for example
            // {"version":3} gives version 3, client version -1 and config count -1.
            mVersion = version != null ? version : -1;
            mClientVersion = clientVersion != null ? clientVersion : -1;
            mNumConfigs = numConfigs != null ? numConfigs : -1;
        }

        /**
         * The getter annotations make serialization emit the same names the creator reads, which
         * keeps a save/load round trip consistent.
         */
        @JsonProperty("client_version")
        public int getClientVersion() {
            return mClientVersion;
        }

        @JsonProperty("num_configs")
        public int getNumConfigs() {
            return mNumConfigs;
        }

        @JsonProperty("version")
        public int getVersion() {
            return mVersion;
        }

        @Override
        public String toString() {
            return "MetaDataModel{" +
                    "mVersion=" + mVersion +
                    ", mClientVersion=" + mClientVersion +
                    ", mNumConfigs=" + mNumConfigs +
                    '}';
        }
    }
}
