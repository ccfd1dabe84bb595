package com.peltara.security.events.enums;

import com.squareup.wire.ProtoEnum;

/**
 * Scope of a scan. Constants share the names of the scanner's scan scopes.
 */
public enum ScanScope implements ProtoEnum {
    UNKNOWN_SCAN(0),
    ALL_INSTALLED_APPS_SCHEDULED_SCAN(1),
    ALL_INSTALLED_APPS_MANUAL_SCAN(2),
    ALL_INSTALLED_APPS_OTA_SCAN(3),
    SDK_AUTOMATIC_SCAN(4),
    SDK_USER_INITIATED_SCAN(5),
    INSTALL_APP_SCAN(6),
    UPGRADE_APP_SCAN(7),
    INTERSTITIAL_SCAN(8),
    SINGLE_FILE_SCAN(9),
    ALL_FILES_SCAN(10);

    public final int value;

    private ScanScope(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }
}
