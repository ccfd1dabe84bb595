package com.peltara.deviceconfig.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The eight flags of the "feature_settings" config; a missing flag is false.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FeatureSettingsModel {
    @JsonProperty("denied_app_visibility")
    public final boolean deniedAppVisibility;
    @JsonProperty("ext_root_detect")
    public final boolean extRootDetect;
    @JsonProperty("invite_required_activation")
    public final boolean inviteRequiredActivation;
    @JsonProperty("loaded_library_callback")
    public final boolean loadedLibraryCallback;
    @JsonProperty("safe_browsing_entitlement")
    public final boolean safeBrowsingEntitlement;
    @JsonProperty("safe_browsing_private_ip")
    public final boolean safeBrowsingPrivateIp;
    @JsonProperty("sideload_remediation")
    public final boolean sideloadRemediation;
    @JsonProperty("user_education_apps")
    public final boolean userEducationApps;

    @JsonCreator
    public FeatureSettingsModel(
            @JsonProperty("denied_app_visibility") boolean deniedAppVisibility,
            @JsonProperty("ext_root_detect") boolean extRootDetect,
            @JsonProperty("invite_required_activation") boolean inviteRequiredActivation,
            @JsonProperty("loaded_library_callback") boolean loadedLibraryCallback,
            @JsonProperty("safe_browsing_entitlement") boolean safeBrowsingEntitlement,
            @JsonProperty("safe_browsing_private_ip") boolean safeBrowsingPrivateIp,
            @JsonProperty("sideload_remediation") boolean sideloadRemediation,
            @JsonProperty("user_education_apps") boolean userEducationApps) {
        this.deniedAppVisibility = deniedAppVisibility;
        this.extRootDetect = extRootDetect;
        this.inviteRequiredActivation = inviteRequiredActivation;
        this.loadedLibraryCallback = loadedLibraryCallback;
        this.safeBrowsingEntitlement = safeBrowsingEntitlement;
        this.safeBrowsingPrivateIp = safeBrowsingPrivateIp;
        this.sideloadRemediation = sideloadRemediation;
        this.userEducationApps = userEducationApps;
    }
}
