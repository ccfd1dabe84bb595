package com.peltara.persistentqueue.internal;

import com.peltara.androidcommons.BuildInfo;

/**
 * Names the build in the queue's log lines.
 */
public class QueueBuildInfo {
    public final BuildInfo buildInfo;

    public QueueBuildInfo(BuildInfo buildInfo) {
        this.buildInfo = buildInfo;
    }

    public String getBuildIdentifer() {
        return buildInfo.isDebug() ? "debug" : "release";
    }
}
