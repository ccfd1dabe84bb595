package com.peltara.sdkappsecurity.internal;

import com.peltara.commonplatform.Components;
import com.peltara.sdkcoresecurity.ActivityLifecycleControllerComponent;

/**
 * Starts the module off the caller's thread: the starter follows the app's activities, and the
 * module starts at once when the core is already up (enrolled, policy loaded).
 */
public class AppSecurityStartRunnable implements Runnable {
    public final SdkAppSecurityStarter starter;

    public AppSecurityStartRunnable(SdkAppSecurityStarter starter) {
        this.starter = starter;
    }

    @Override
    public void run() {
        Components.from(ActivityLifecycleControllerComponent.class).getActivityLifecycleCallbacksListeners().add(starter);
        if (SdkAppSecurityStarter.canStart()) {
            starter.onCoreInitialized();
        }
    }
}
