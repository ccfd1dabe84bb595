package com.peltara.acquisition;

/**
 * An installed binary (an app's APK) that binary acquisition may upload.
 */
public class InstalledBinary {
    public final String sha1hex;
    public final long size;
    public final String path;

    public InstalledBinary(String sha1hex, long size, String path) {
        this.sha1hex = sha1hex;
        this.size = size;
        this.path = path;
    }
}
