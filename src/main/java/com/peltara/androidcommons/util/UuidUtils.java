package com.peltara.androidcommons.util;

import java.util.UUID;

/**
 * Random UUIDs; tests can replace it.
 */
public class UuidUtils {
    public String getRandomUuid() {
        return UUID.randomUUID().toString();
    }
}
