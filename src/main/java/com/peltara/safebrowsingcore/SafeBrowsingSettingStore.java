package com.peltara.safebrowsingcore;

public interface SafeBrowsingSettingStore {
    SafeBrowsingSetting get();

    void update(SafeBrowsingSetting setting);
}
