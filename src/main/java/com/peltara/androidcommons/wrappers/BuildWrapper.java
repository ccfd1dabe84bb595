package com.peltara.androidcommons.wrappers;

import android.annotation.SuppressLint;
import android.os.Build;

/**
 * Accessor of {@link Build} values that tests can replace.
 */
public class BuildWrapper {
    public int getSdkInt() {
        return Build.VERSION.SDK_INT;
    }

    public String getBootloader() {
        return Build.BOOTLOADER;
    }

    public String getBrand() {
        return Build.BRAND;
    }

    public String getBuild() {
        return Build.DISPLAY;
    }

    public String getBuildIncremental() {
        return Build.VERSION.INCREMENTAL;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getFingerprint() {
        return Build.FINGERPRINT;
    }

    public String getReleaseVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Needs READ_PHONE_STATE (O to P); callers check it first.
     */
    @SuppressLint("MissingPermission")
    public String getBuildSerial() {
        return Build.getSerial();
    }

    @SuppressWarnings("deprecation")
    public String getPreOBuildSerial() {
        return Build.SERIAL;
    }

    public String[] get64BitAbis() {
        return Build.SUPPORTED_64_BIT_ABIS;
    }
}
