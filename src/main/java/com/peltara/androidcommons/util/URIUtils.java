package com.peltara.androidcommons.util;

/**
 * URIs that name scanned resources: "app://<package name>" for an application and
 * "file://<path>" for a file.
 */
public final class URIUtils {
    private static final String APP_PREFIX = "app://";
    private static final String FILE_PREFIX = "file://";

    private URIUtils() {
    }

    public static String getAppUriFromPackageName(String packageName) {
        return APP_PREFIX + packageName;
    }

    public static String getFileUriFromPath(String path) {
        return FILE_PREFIX + path;
    }

    /** The uri of the manifest (app list) of a scan started at timestamp. */
    public static String getManifestUriFromTimestamp(long timestamp) {
        return "manifest://" + timestamp;
    }

    /** What follows the scheme: the package name of an app uri, the path of a file uri. */
    public static String getPathOfUri(String uri) {
        return uri.substring(uri.indexOf("://") + 3);
    }

    public static boolean isAppURI(String uri) {
        return uri != null && uri.startsWith(APP_PREFIX);
    }

    public static boolean isFileURI(String uri) {
        return uri != null && uri.startsWith(FILE_PREFIX);
    }
}
