package com.peltara.safebrowsingcore;

public interface SafeBrowsingVpnFeatureListener {
    void onSafeBrowsingVpnEnabled(boolean enabled);
}
