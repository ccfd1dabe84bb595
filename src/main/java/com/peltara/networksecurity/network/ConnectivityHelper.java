package com.peltara.networksecurity.network;

import android.content.Context;

import com.peltara.androidcommons.util.AndroidVersionUtils;
import com.peltara.androidcommons.util.ComponentUtils;

/**
 * Enables the connectivity receiver and holds the network callback (none before Lollipop).
 */
public class ConnectivityHelper {
    public final ComponentUtils componentController;
    public final NetworkChangeCallback networkCallback;

    public ConnectivityHelper(Context context) {
        this.componentController = new ComponentUtils(context);
        this.networkCallback = new AndroidVersionUtils().isPreLollipop() ? null : new NetworkChangeCallback(context);
    }
}
