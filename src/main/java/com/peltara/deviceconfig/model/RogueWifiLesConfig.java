/*
 * Stores BSSID, SSID and hostname prefix lists and an enabled flag under "rogue_wifi" and converts
 * them into a RogueWifiConfig once, at parse time. MitmDeviceConfig reads this config through
 * getRogueWifiConfiguration every time it assembles a MitmConfig. Through this class it gets the
 * cached value or the disabled default.
 */
package com.peltara.deviceconfig.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.peltara.commonplatform.AndroidComponent;
import com.peltara.commonplatform.Components;
import com.peltara.deviceconfig.persistence.DeviceConfigDataStore;
import com.peltara.networksecurity.deviceconfig.RogueWifiConfig;

import java.util.List;

import net.jcip.annotations.Immutable;

public class RogueWifiLesConfig extends BaseDeviceConfig<RogueWifiLesConfig.RogueWifiConfigWrapper> {

    public static final String KEY = "rogue_wifi";

    /**
     * The default has null prefix lists and is disabled.
     */
    public static final RogueWifiConfigWrapper defaultWrapper = new RogueWifiConfigWrapper(null, null, null, false);

    public RogueWifiLesConfig() {
        this(new DeviceConfigDataStore<RogueWifiConfigWrapper>(KEY, RogueWifiConfigWrapper.class,
                Components.from(AndroidComponent.class).context()
        ));
    }

    public RogueWifiLesConfig(DeviceConfigDataStore<RogueWifiConfigWrapper> dataStore) {
        super(dataStore, KEY, defaultWrapper);
    }

    public RogueWifiConfig getRogueWifiConfiguration() {
        // Returns the same RogueWifiConfig instance for as long as the wrapper stays cached.
        return getConfig().getRogueWifiConfig();
    }

    @Immutable
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RogueWifiConfigWrapper {
        public final RogueWifiConfig mRogueWifiConfig;
        @JsonCreator
        public RogueWifiConfigWrapper(
                @JsonProperty("bssid_prefixes") List<String> bssidPrefixes,
                @JsonProperty("ssid_prefixes") List<String> ssidPrefixes,
                @JsonProperty("hostname_prefixes") List<String> hostnamePrefixes,
                @JsonProperty("enabled") boolean enabled) {
            // The prefix lists are passed as parsed, so any absent field arrives as null; under
            // Jackson's default settings an absent "enabled" is false.
            mRogueWifiConfig = new RogueWifiConfig(bssidPrefixes, ssidPrefixes, hostnamePrefixes, enabled);
        }

        public RogueWifiConfig getRogueWifiConfig() {
            return mRogueWifiConfig;
        }
    }
}
