package com.peltara.appssecurity.util;

import com.peltara.androidcommons.util.URIUtils;
import com.peltara.appssecurity.security.ResourceData;
import com.peltara.javacommons.util.HashUtils;
import com.peltara.scan.IScannableResource;

/**
 * Log forms of package names, URIs and resources that hide what the user has installed.
 */
public final class LogUtils {
    private LogUtils() {
    }

    /** A short hash that tells packages apart in logs without naming them. */
    public static String getObfuscatedPackageName(String packageName) {
        return packageName == null ? "null" : HashUtils.SHA256OfString(packageName).substring(0, 8);
    }

    public static String getSanitizedPackageName(String packageName) {
        return getObfuscatedPackageName(packageName);
    }

    public static String getSanitizedUriOrPath(String uriOrPath) {
        if (uriOrPath == null) {
            return "null";
        }
        if (URIUtils.isAppURI(uriOrPath)) {
            return "app://" + getObfuscatedPackageName(uriOrPath.substring("app://".length()));
        }
        return "file://" + getObfuscatedPackageName(uriOrPath);
    }

    public static String getSanitizedIScannableResource(IScannableResource resource) {
        return resource == null ? "null" : resource.getClass().getSimpleName() + " " + getSanitizedUriOrPath(resource.getUri());
    }

    public static String getSanitizedResourceData(ResourceData resourceData) {
        return resourceData == null ? "null" : "ResourceData " + getSanitizedUriOrPath(resourceData.getUri());
    }

    public static String getSanitizedClass(Object object) {
        return object == null ? "null" : object.getClass().getSimpleName();
    }
}
