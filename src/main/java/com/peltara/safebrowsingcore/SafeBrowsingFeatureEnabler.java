package com.peltara.safebrowsingcore;

/** Tells safe browsing which of its feature groups are enabled. */
public interface SafeBrowsingFeatureEnabler {
    void sbFeatureGroupEnabled(boolean isEnabled);

    void sbVpnGroupEnabled(boolean isEnabled);

    void pcpEnforcementGroupEnabled(boolean isEnabled);

    void onUpgrade(boolean isUpgraded);

    void onPcpOperatingModeChanged();
}
