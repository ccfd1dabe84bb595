package com.peltara.networksecurity.internal;

import android.content.Context;

import com.peltara.networksecurity.analysis.RogueWifiAnalyzer;
import com.peltara.networksecurity.deviceconfig.RogueWifiConfig;
import com.peltara.networksecurity.probing.WifiProbe;

/**
 * Checks the connected Wi-Fi against the rogue Wi-Fi rule and reports the anomalies found.
 */
public final class RogueWifiProbe {
    public final SecurityStatusReporter reporter;
    public final RogueWifiConfig config;
    public final WifiProbe wifiProbe;
    public final RogueWifiAnalyzer analyzer;

    public RogueWifiProbe(SecurityStatusReporter reporter, RogueWifiConfig config, WifiProbe wifiProbe,
            RogueWifiAnalyzer analyzer) {
        this.reporter = reporter;
        this.config = config;
        this.wifiProbe = wifiProbe;
        this.analyzer = analyzer;
    }

    public void run() {
        reporter.addAnomalies(analyzer.analyze(config, wifiProbe.probe()));
    }

    public static final class RogueWifiProbeFactory {
        public final Context context;

        public RogueWifiProbeFactory(Context context) {
            this.context = context;
        }
    }
}
