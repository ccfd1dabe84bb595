package com.peltara.networksecurity.analysis;

import com.peltara.bluffdale.enums.AnomalousProperties;
import com.peltara.networksecurity.deviceconfig.RogueWifiConfig;
import com.peltara.networksecurity.probing.WifiProbe;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Matches the connected Wi-Fi's SSID, BSSID and access-point host name against the prefixes of
 * the rogue Wi-Fi rule.
 */
public final class RogueWifiAnalyzer {
    public List<AnomalousProperties> analyze(RogueWifiConfig config, WifiProbe.Result wifi) {
        List<AnomalousProperties> anomalies = new ArrayList<>();
        if (matches(config.ssidPrefixes, wifi.ssid)) {
            anomalies.add(AnomalousProperties.WIFI_SSID);
        }
        if (matches(config.bssidPrefixes, wifi.bssid)) {
            anomalies.add(AnomalousProperties.WIFI_BSSID);
        }
        if (matches(config.hostnamePrefixes, wifi.accessPointHostname)) {
            anomalies.add(AnomalousProperties.WIFI_AP_HOST);
        }
        return anomalies;
    }

    private static boolean matches(List<String> prefixes, String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        String lower = value.toLowerCase(Locale.US);
        for (String prefix : prefixes) {
            if (!prefix.isEmpty() && lower.startsWith(prefix.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }
}
