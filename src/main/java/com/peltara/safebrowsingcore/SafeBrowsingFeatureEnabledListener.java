package com.peltara.safebrowsingcore;

public interface SafeBrowsingFeatureEnabledListener {
    void onSafeBrowsingFeatureEnabled(boolean isEnabled);
}
