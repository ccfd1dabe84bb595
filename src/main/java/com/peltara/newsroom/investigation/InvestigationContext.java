package com.peltara.newsroom.investigation;

import com.peltara.newsroom.investigation.apk.ApkProfile;

/**
 * State of one APK investigation. state: 1 build and store the profile, 2 unchanged, 3 remove the
 * profile, 4 not examinable now (retried once).
 */
public class InvestigationContext {
    public int state = 1;
    public final ApkProfile.Builder profileBuilder = ApkProfile.newBuilder();
}
