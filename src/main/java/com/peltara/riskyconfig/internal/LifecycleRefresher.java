package com.peltara.riskyconfig.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Rechecks the risky configuration when an activity of the app resumes, since settings may have
 * changed while the app was in the background.
 */
public final class LifecycleRefresher implements Application.ActivityLifecycleCallbacks {
    public final RiskyConfigObserver observer;

    public LifecycleRefresher(RiskyConfigObserver observer) {
        this.observer = observer;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        observer.tasks.scheduleImmediateTask(observer.params);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
