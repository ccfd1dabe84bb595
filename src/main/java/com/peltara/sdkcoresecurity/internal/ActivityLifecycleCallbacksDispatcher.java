package com.peltara.sdkcoresecurity.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.peltara.sdkcoresecurity.ActivityLifecycleCallbacksListener;

import java.util.List;

/**
 * Passes the host app's activity creations, resumes and pauses to the SDK's listeners.
 */
public final class ActivityLifecycleCallbacksDispatcher implements Application.ActivityLifecycleCallbacks {

    private final List<ActivityLifecycleCallbacksListener> listeners;

    public ActivityLifecycleCallbacksDispatcher(List<ActivityLifecycleCallbacksListener> listeners) {
        this.listeners = listeners;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        for (ActivityLifecycleCallbacksListener listener : listeners) {
            listener.onActivityCreated();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (ActivityLifecycleCallbacksListener listener : listeners) {
            listener.onActivityResumed();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (ActivityLifecycleCallbacksListener listener : listeners) {
            listener.onActivityPaused();
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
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
