/*
 * Provides a lazily built shared SafeBrowsingCaches. getInstance is synchronized on the class, so
 * concurrent first calls through it create only one instance. The event publisher later locks on
 * that instance.
 */
package com.peltara.safebrowsingcore.internal;

import android.util.LruCache;

import com.peltara.androidcommons.AndroidCommonsComponent;
import com.peltara.commonplatform.Components;

public final class SafeBrowsingCaches {
    public static SafeBrowsingCaches instance;

    public static synchronized SafeBrowsingCaches getInstance() {
        if (instance == null) {
            Components.from(AndroidCommonsComponent.class).systemWrapper();
            new LruCache<>(1000);
            new LruCache<>(1000);
            instance = new SafeBrowsingCaches();
        }
        return instance;
    }
}
