package com.peltara.safebrowsingcore;

public interface Initializable2 {
    void onSafeBrowsingFeatureEnabled(boolean isEnabled);
}
