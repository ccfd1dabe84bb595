package com.peltara.scan.file;

/**
 * Name and version of a package found in a resource.
 */
public class PackageInfo2 {
    public final String packageName;
    public final String version;

    public PackageInfo2(String packageName, String version) {
        this.packageName = packageName;
        this.version = version;
    }

    @Override
    public String toString() {
        return packageName + " " + version;
    }
}
