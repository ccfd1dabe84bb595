package com.peltara.sdkcoresecurity.internal;

import com.peltara.androidcommons.AndroidCommonsComponent;
import com.peltara.androidcommons.BuildInfo;
import com.peltara.commonplatform.Components;

public final class BuildInfoProvider {
    private BuildInfoProvider() {
    }

    public static BuildInfo create() {
        return Components.from(AndroidCommonsComponent.class).buildInfo();
    }
}
