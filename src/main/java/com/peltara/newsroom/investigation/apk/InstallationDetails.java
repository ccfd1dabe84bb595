package com.peltara.newsroom.investigation.apk;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * How and where a package is installed.
 */
public class InstallationDetails {
    public final String installer;
    public final long firstInstallTime;
    public final long lastUpdateTime;
    public final String sourceDir;
    public final String publicSourceDir;
    public final int flags;
    public final boolean enabled;
    public final boolean odex;
    public final boolean classesDex;
    public final boolean installObserved;
    public final boolean installIntentObserved;

    public InstallationDetails(String installer, long firstInstallTime, long lastUpdateTime, String sourceDir,
            String publicSourceDir, int flags, boolean enabled, boolean odex, boolean classesDex,
            boolean installObserved, boolean installIntentObserved) {
        this.installer = installer;
        this.firstInstallTime = firstInstallTime;
        this.lastUpdateTime = lastUpdateTime;
        this.sourceDir = sourceDir;
        this.publicSourceDir = publicSourceDir;
        this.flags = flags;
        this.enabled = enabled;
        this.odex = odex;
        this.classesDex = classesDex;
        this.installObserved = installObserved;
        this.installIntentObserved = installIntentObserved;
    }

    /** The same details with the odex flag given. */
    public InstallationDetails withOdex(boolean isOdex) {
        return new InstallationDetails(installer, firstInstallTime, lastUpdateTime, sourceDir, publicSourceDir, flags,
                enabled, isOdex, classesDex, installObserved, installIntentObserved);
    }

    @Override
    public boolean equals(Object obj) {
        return EqualsBuilder.reflectionEquals(this, obj);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
