package com.peltara.sdkcoresecurity;

import java.util.List;

/**
 * The listeners that the SDK's activity lifecycle dispatcher calls.
 */
public interface ActivityLifecycleControllerComponent {

    List<ActivityLifecycleCallbacksListener> getActivityLifecycleCallbacksListeners();

    void unregisterActivityLifecycleCallbacksListener(ActivityLifecycleCallbacksListener listener);
}
