package com.peltara.appssecurity.security;

/**
 * What a scan covers and what started it.
 */
public enum ScanScope {
    ALL_INSTALLED_APPS_SCHEDULED_SCAN,
    ALL_INSTALLED_APPS_MANUAL_SCAN,
    ALL_INSTALLED_APPS_OTA_SCAN,
    SDK_AUTOMATIC_SCAN,
    SDK_USER_INITIATED_SCAN,
    INSTALL_APP_SCAN,
    UPGRADE_APP_SCAN,
    INTERSTITIAL_SCAN,
    SINGLE_FILE_SCAN,
    ALL_FILES_SCAN;

    /** Whether the scan covers all installed apps. */
    public boolean isFullScan() {
        return ordinal() <= SDK_USER_INITIATED_SCAN.ordinal();
    }
}
