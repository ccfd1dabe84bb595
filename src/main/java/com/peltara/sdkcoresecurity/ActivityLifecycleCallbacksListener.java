package com.peltara.sdkcoresecurity;

/**
 * Hears the host app's activities being created, resumed and paused.
 */
public interface ActivityLifecycleCallbacksListener {

    void onActivityCreated();

    void onActivityResumed();

    void onActivityPaused();
}
