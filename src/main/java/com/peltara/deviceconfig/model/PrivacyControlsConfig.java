/*
 * Stores two privacy flags under "privacy_controls" and reads each one through the shared cached
 * getConfig. The model maps a missing or null JSON field to true, the same value the default model
 * uses. As a result, an empty object, a decryption failure and an empty store all yield true for
 * both flags.
 */
package com.peltara.deviceconfig.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.peltara.commonplatform.AndroidComponent;
import com.peltara.commonplatform.Components;
import com.peltara.deviceconfig.persistence.DeviceConfigDataStore;

import net.jcip.annotations.Immutable;

public class PrivacyControlsConfig extends BaseDeviceConfig<PrivacyControlsConfig.Model> {
    public static final String KEY = "privacy_controls";

    /**
     * Both flags are true when nothing usable is stored.
     */
    public static final Model defaultModel = new Model(true, true);

    public PrivacyControlsConfig() {
        this(new DeviceConfigDataStore<Model>(KEY, Model.class, Components.from(AndroidComponent.class).context()));
    }

    public PrivacyControlsConfig(DeviceConfigDataStore<Model> dataStore) {
        super(dataStore, KEY, defaultModel);
    }

    public boolean getDisableBinacq() {
        return getConfig().getDisableBinacq();
    }

    public boolean getNoCollect() {
        return getConfig().getNoCollect();
    }

    @Immutable
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Model {
        public final boolean noCollect;
        public final boolean disableBinacq;

        @JsonCreator
        public Model(
                @JsonProperty("no_collect") Boolean noCollect,
                @JsonProperty("disable_binacq") Boolean disableBinacq
        ) {
            // For example, {"no_collect": false} gives noCollect false and disableBinacq true,
            // because the absent field falls back to true.
            this.noCollect = noCollect != null ? noCollect : true;
            this.disableBinacq = disableBinacq != null ? disableBinacq : true;
        }

        /**
         * The model's getters return the final fields, and the config's getters call getConfig for
         * each read.
         */
        public boolean getDisableBinacq() {
            return disableBinacq;
        }

        public boolean getNoCollect() {
            return noCollect;
        }

        @Override
        public String toString() {
            return "Model{" + "mNoCollect=" + noCollect + ", mDisableBinacq=" + disableBinacq + '}';
        }
    }
}
