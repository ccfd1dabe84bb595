/*
 * Builds a StatsProvider from the stored Context; each create() call returns a new
 * AppContextHolder wrapping that same Context.
 */
package com.peltara.networksecurity.stats;

import android.content.Context;

import com.peltara.networksecurity.internal.AppContextHolder;

public class StatsProviderFactory {

    public final Context context;

    public StatsProviderFactory(Context context) {
        this.context = context;
    }

    public StatsProvider create(){
        return new AppContextHolder(context);
    }
}
