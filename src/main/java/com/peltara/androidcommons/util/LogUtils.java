package com.peltara.androidcommons.util;

import java.io.File;
import java.net.URI;

/**
 * Paths and URIs for log lines: shown in debug builds, reduced to their last segment otherwise.
 */
public class LogUtils {
    private final boolean debug;

    public LogUtils(boolean debug) {
        this.debug = debug;
    }

    public String getSanitizedUriOrPath(String path) {
        if (debug || path == null) {
            return path;
        }
        return ".../" + path.substring(path.lastIndexOf('/') + 1);
    }

    public String getSanitizedURI(URI uri) {
        return uri == null ? null : getSanitizedUriOrPath(uri.toString());
    }

    public String getSanitizedFile(File file) {
        return file == null ? null : getSanitizedUriOrPath(file.getPath());
    }

    /** A network name (SSID) for log lines: shown in debug builds, masked otherwise. */
    public String getSanitizedNetworkName(String networkName) {
        if (debug || networkName == null) {
            return networkName;
        }
        return "***";
    }
}
