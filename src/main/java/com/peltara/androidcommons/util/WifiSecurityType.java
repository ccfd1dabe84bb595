package com.peltara.androidcommons.util;

/**
 * Security of the connected Wi-Fi network.
 */
public enum WifiSecurityType {
    OPEN, WEP, WPA_PSK, WPA_EAP, SAE, OWE, UNKNOWN, DISCONNECTED_FROM_WIFI
}
