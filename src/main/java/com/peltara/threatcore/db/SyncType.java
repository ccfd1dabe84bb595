package com.peltara.threatcore.db;

/**
 * What has been reported to the server for a threat guid. Stored by name in synced_threats.
 */
public enum SyncType {
    ACTIVE,
    RESOLVED
}
