package com.peltara.safebrowsingcore;

public interface SafeBrowsingSettingListener<T> {
    void onUpdate(T update);
}
