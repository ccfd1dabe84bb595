package com.peltara.appssecurity.providers;

/**
 * The host's scan settings.
 */
public interface SettingsProvider {
    boolean isUnregistered();

    boolean isUnregisteredAutoScan();

    boolean isUnregisteredAutoScanWeeklyScanEnabled();

    boolean shouldAutoScan();

    boolean shouldAutoScanInstallCheck();
}
