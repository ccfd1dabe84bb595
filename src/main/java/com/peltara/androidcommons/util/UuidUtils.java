package com.peltara.androidcommons.util;

import java.util.UUID;

public class UuidUtils {
    public String getRandomUuid() {
        return UUID.randomUUID().toString();
    }
}
