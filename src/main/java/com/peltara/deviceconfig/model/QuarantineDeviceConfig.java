/*
 * Holds the quarantine enabled flag and a list of selective domains, each with a value and a
 * description, under "quarantine". There is no typed accessor on the config, so callers read the
 * wrapper through getConfig. The default is disabled with an empty domain list. A stored config
 * that omits "quarantine_selective_domains" keeps a null list, which getQuarantineSelectiveDomains
 * replaces with a new empty list.
 */
package com.peltara.deviceconfig.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.peltara.commonplatform.AndroidComponent;
import com.peltara.commonplatform.Components;
import com.peltara.deviceconfig.persistence.DeviceConfigDataStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

public class QuarantineDeviceConfig extends BaseDeviceConfig<QuarantineDeviceConfig.QuarantineConfigWrapper> {

    public static final String KEY = "quarantine";

    /**
     * The default's list is an immutable empty list, so callers must not add to what the getter
     * returns from the default.
     */
    public static final QuarantineConfigWrapper defaultWrapper =
            new QuarantineConfigWrapper(false, Collections.<QuarantineSelectiveDomainWrapper>emptyList());

    public QuarantineDeviceConfig() {
        this(new DeviceConfigDataStore<QuarantineConfigWrapper>(
                KEY, QuarantineConfigWrapper.class, Components.from(AndroidComponent.class).context()
        ));
    }

    public QuarantineDeviceConfig(DeviceConfigDataStore<QuarantineConfigWrapper> dataStore) {
        super(dataStore, KEY, defaultWrapper);
    }

    @Immutable
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class QuarantineSelectiveDomainWrapper {
        /**
         * Both strings are stored as given and are null if their JSON fields are absent.
         */
        public final String value;
        public final String description;

        @JsonCreator
        public QuarantineSelectiveDomainWrapper(
                @JsonProperty("value") String value,
                @JsonProperty("description") String description) {
            this.value = value;
            this.description = description;
        }

        public String getDescription() {
            return description;
        }

        public String getValue() {
            return value;
        }
    }

    @Immutable
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class QuarantineConfigWrapper {
        public final boolean enabled;
        /**
         * Null when the JSON lacks the field, because the constructor does not substitute a value.
         */
        public final List<QuarantineSelectiveDomainWrapper> selectiveDomains;

        @JsonCreator
        public QuarantineConfigWrapper(
                @JsonProperty("enabled") boolean enabled,
                @JsonProperty("quarantine_selective_domains") List<QuarantineSelectiveDomainWrapper> selectiveDomains) {
            // "enabled" is a primitive creator parameter, so under Jackson's default settings an
            // absent field yields false.
            this.enabled = enabled;
            this.selectiveDomains = selectiveDomains;
        }

        public List<QuarantineSelectiveDomainWrapper> getQuarantineSelectiveDomains() {
            // A null list is answered with a fresh empty list on each call, so additions to it are
            // not kept; otherwise the stored list itself is returned.
            return selectiveDomains == null ?
                    new ArrayList<QuarantineDeviceConfig.QuarantineSelectiveDomainWrapper>() : selectiveDomains;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }
}
