package com.peltara.appssecurity.security;

import com.peltara.appssecurity.db.SecurityDB;

/**
 * Wipes what app security kept about this device (its scan and threat database) when the SDK
 * resets after the device left the backend.
 */
public class AndroidSecurityCleaner {

    public void cleanAll() {
        SecurityDB.getInstance().deleteDB();
    }
}
