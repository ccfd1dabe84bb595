package com.peltara.newsroom.telemetry.reporter.configuration;

/**
 * The telemetry hasher of the configuration manifest, with its de-duplication refiner.
 */
public class ConfigurationManifestHasher {
    public final ConfigurationManifestDedupRefiner refiner;

    public ConfigurationManifestHasher(ConfigurationManifestDedupRefiner refiner) {
        this.refiner = refiner;
    }
}
