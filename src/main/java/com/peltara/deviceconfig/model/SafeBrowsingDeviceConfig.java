package com.peltara.deviceconfig.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.peltara.bluffdale.messages.safe_browsing.URLReportingReason;
import com.peltara.commonplatform.AndroidComponent;
import com.peltara.commonplatform.Components;
import com.peltara.deviceconfig.persistence.DeviceConfigDataStore;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Safe browsing settings under "safe_browsing"; by default nothing is reported, skipped, enforced
 * or entitled.
 */
public class SafeBrowsingDeviceConfig extends BaseDeviceConfig<SafeBrowsingDeviceConfig.Model> {

    public static final String KEY = "safe_browsing";

    public static final Model defaultModel = new Model(null, null, false, false, false);

    public SafeBrowsingDeviceConfig() {
        this(new DeviceConfigDataStore<Model>(KEY, Model.class, Components.from(AndroidComponent.class).context()));
    }

    public SafeBrowsingDeviceConfig(DeviceConfigDataStore<Model> dataStore) {
        super(dataStore, KEY, defaultModel);
    }

    public List<URLReportingReason> getEnabledReportingReasons() {
        return new ArrayList<>(getConfig().enabledReportingReasons);
    }

    public List<String> getSkippedDomainsList() {
        return new ArrayList<>(getConfig().skippedDomains);
    }

    public boolean isEnforced() {
        return getConfig().enforced;
    }

    public boolean isEntitled() {
        return getConfig().entitled;
    }

    @Immutable
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Model {
        @JsonProperty("enabled_reporting_reasons")
        public final List<URLReportingReason> enabledReportingReasons;
        @JsonProperty("skipped_domains")
        public final List<String> skippedDomains;
        @JsonProperty("enforced")
        public final boolean enforced;
        @JsonProperty("entitled")
        public final boolean entitled;
        @JsonProperty("per_app_vpn_deconfliction")
        public final boolean perAppVpnDeconfliction;

        /**
         * Missing lists are empty and missing flags false.
         */
        @JsonCreator
        public Model(@JsonProperty("enabled_reporting_reasons") List<URLReportingReason> enabledReportingReasons,
                     @JsonProperty("skipped_domains") List<String> skippedDomains,
                     @JsonProperty("enforced") boolean enforced,
                     @JsonProperty("entitled") boolean entitled,
                     @JsonProperty("per_app_vpn_deconfliction") boolean perAppVpnDeconfliction) {
            this.enabledReportingReasons = enabledReportingReasons != null ? enabledReportingReasons : new ArrayList<>();
            this.skippedDomains = skippedDomains != null ? skippedDomains : new ArrayList<>();
            this.enforced = enforced;
            this.entitled = entitled;
            this.perAppVpnDeconfliction = perAppVpnDeconfliction;
        }

        public boolean supportsPerAppVpnDeconfliction() {
            return perAppVpnDeconfliction;
        }
    }
}
