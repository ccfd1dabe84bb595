package com.peltara.safewifi;

public interface SafeWifiComponent {
    SafeWifi safeWifi();
}
