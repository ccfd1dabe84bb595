package com.peltara.safebrowsingcore;

/** Told when the safe-browsing feature group is enabled or disabled. */
public interface SafeBrowsingFeatureListener extends SafeBrowsingFeatureEnabledListener {
}
