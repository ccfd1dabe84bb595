package com.peltara.newsroom.telemetry.reporter.configuration;

/**
 * Refines the configuration manifest before it is hashed for de-duplication.
 */
public class ConfigurationManifestDedupRefiner {
}
