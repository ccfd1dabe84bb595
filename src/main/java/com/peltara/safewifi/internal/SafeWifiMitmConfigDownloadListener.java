package com.peltara.safewifi.internal;

public interface SafeWifiMitmConfigDownloadListener {
    void onConfigDownloaded();
}
