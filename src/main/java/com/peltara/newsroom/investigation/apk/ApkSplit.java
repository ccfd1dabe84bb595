package com.peltara.newsroom.investigation.apk;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A split APK of a package: checksum, size, name, paths and dex facts.
 */
public class ApkSplit {
    public final byte[] sha1;
    public final long size;
    public final String splitName;
    public final String splitSourceDir;
    public final String splitPublicSourceDir;
    public final boolean odex;
    public final boolean classesDex;

    public ApkSplit(byte[] sha1, long size, String splitName, String splitSourceDir, String splitPublicSourceDir,
            boolean odex, boolean classesDex) {
        this.sha1 = sha1;
        this.size = size;
        this.splitName = splitName;
        this.splitSourceDir = splitSourceDir;
        this.splitPublicSourceDir = splitPublicSourceDir;
        this.odex = odex;
        this.classesDex = classesDex;
    }

    @Override
    public boolean equals(Object obj) {
        return EqualsBuilder.reflectionEquals(this, obj);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }
}
