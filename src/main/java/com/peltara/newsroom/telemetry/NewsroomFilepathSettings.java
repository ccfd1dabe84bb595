package com.peltara.newsroom.telemetry;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The device paths whose files the firmware manifest describes.
 */
public class NewsroomFilepathSettings {
    private static final List<String> FIRMWARE_PATHS = Collections.unmodifiableList(Arrays.asList(
            "/sbin", "/system/bin", "/system/xbin", "/system/sbin", "/vendor/bin", "/su", "/data/local"));

    public List<String> getFirmwarePaths() {
        return FIRMWARE_PATHS;
    }
}
